/*
 * Shows a JavaFX file or directory chooser from Swing code and waits for the user's choice. The
 * static showFileChooser and showDirectoryChooser overloads build and configure a chooser, return
 * an empty result if JavaFX is not initialized, and otherwise wrap the chooser in an instance.
 * That instance hands the dialog call to SynchronousJFXCaller, which runs it on the JavaFX thread
 * while an invisible modal Swing dialog blocks the caller. s_directoryLast is static state shared
 * by every directory pick; it supplies the start folder when none is given.
 */
package util.browser;

import app.appstate.RvAppState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import rv3D.NotNull;
import rv3D.Nullable;

import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class JFXFileChooser implements IFileChooser
{

  public static boolean USE_NEW_CHOOSER = true;
		
  private final FileChooser m_factoryFileChooser;
  private final DirectoryChooser m_factoryDirChooser;

  /** Last directory chosen with the directory chooser */
  public static File s_directoryLast = null;


  /**
   * Each constructor sets exactly one of the two factories; showOpenDialog picks the file or
   * directory path by checking which one is non-null.
   */
  protected JFXFileChooser(FileChooser fileChooserFactory) 
  { 
    m_factoryFileChooser = fileChooserFactory; 
    m_factoryDirChooser = null;
  }
  
  public JFXFileChooser(DirectoryChooser fileChooserFactory) 
  { 
    m_factoryFileChooser = null; 
    m_factoryDirChooser = fileChooserFactory;
  }
  
  @SuppressWarnings("unchecked")
protected <T> T showDialog(final Function<FileChooser, T> method) 
  { 
	  // The one-second timeout only bounds how long the JavaFX thread may take to start the task,
	  // not how long the user may keep the dialog open.
	  return showDialog(method, 1l, TimeUnit.SECONDS); 
  }
  
  @SuppressWarnings("unchecked")
protected <T> T showDialogDir(final Function<DirectoryChooser, T> method) 
  { 
	  return showDialogDir(method, 1l, TimeUnit.SECONDS); 
  }

  @SuppressWarnings("unchecked")
protected <T> T showDialog(final Function<FileChooser, T> method, long timeout, TimeUnit unit)
  {
        Callable<T> task = ()-> method.apply(m_factoryFileChooser);
	   	SynchronousJFXCaller<T> caller = new SynchronousJFXCaller<T>(task);
	try {
	    // A RuntimeException is rethrown as is, and an interrupt restores the thread's flag and
	    // yields null. Any other checked exception from the dialog call becomes an AssertionError.
	    return caller.call(timeout, unit);
	  } catch (RuntimeException ex) {
	    throw ex;
	  } catch (InterruptedException ex) {
	    Thread.currentThread().interrupt();
	    return null;
	  } catch (Exception ex) {
	    throw new AssertionError(
	      "Got unexpected checked exception from SynchronousJFXCaller.call()", ex);
	    
      }  
  }

  @SuppressWarnings("unchecked")
protected <T> T showDialogDir(final Function<DirectoryChooser, T> method, long timeout, TimeUnit unit)
  {
        Callable<T> task = ()-> method.apply(m_factoryDirChooser);
	   	SynchronousJFXCaller<T> caller = new SynchronousJFXCaller<T>(task);
	try {
	    return caller.call(timeout, unit);
	  } catch (RuntimeException ex) {
	    throw ex;
	  } catch (InterruptedException ex) {
	    Thread.currentThread().interrupt();
	    return null;
	  } catch (Exception ex) {
	    throw new AssertionError(
	      "Got unexpected checked exception from SynchronousJFXCaller.call()", ex);
	    
      }  
  }  
  
  public File showOpenDialog() 
  { 
	  if (m_factoryFileChooser != null)
		  return showDialog((filechooser) -> filechooser.showOpenDialog(null)); 
	  else 
		  return showDialogDir((dirchooser) -> dirchooser.showDialog(null));
  }
  /**
   * Save and multiple-open always use the file chooser, so these need an instance built from a
   * FileChooser.
   */
  public File showSaveDialog() 
  { return showDialog((filechooser) -> filechooser.showSaveDialog(null)); }
  public List<File> showOpenMultipleDialog() 
  { return showDialog((filechooser) -> filechooser.showOpenMultipleDialog(null)); }
  
  @NotNull
  public static FileSelectionResult showFileChooser(SelectMode modeSelect, FileChooser ch)
  {
	  FileSelectionResult results = new FileSelectionResult(null, null);

	if (!RvAppState.ifCurrentTest(RvAppState::isInitJavaFX))
	{
		Rvlog.logger.error("JavaFX NOT initialized for FileChooser.");
		return results;
	}

	  JFXFileChooser chooser = new JFXFileChooser(ch);
	  
	  List<File> vFiles = new ArrayList<File>();
	  switch(modeSelect)
	  {
	  // The chosen file is added even when the dialog returns null, so the list then holds one
	  // null entry.
	  case OPEN_ONE: vFiles.add(chooser.showOpenDialog());
		  break;
	  case OPEN_MULTIPLE: vFiles = chooser.showOpenMultipleDialog();
		  break;
	  case SAVE_ONE: vFiles.add(chooser.showSaveDialog());
		  break;
	  default: Rvlog.logger.error("Unknown file select mode: " + modeSelect);
		  break;
	  }
	  // The extension filter is read after the dialog has closed, so it reports the filter the
	  // user had selected.
	  return new FileSelectionResult(vFiles, ch.getSelectedExtensionFilter());
  } 

  //without Selected format
  @NotNull
  public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect,
  	@Nullable File dirInit, @Nullable String sFilename, @Nullable List<ExtensionFilter> filters)
  {
	return showFileChooser(modeSelect, dirInit, sFilename,filters, null, modeSelect.getTitle());
  }
  
  @NotNull
  public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit,
		  @Nullable String sFilename, @Nullable List<ExtensionFilter> filters, @Nullable ExtensionFilter format)
  {
	return showFileChooser(modeSelect, dirInit, sFilename,filters, format, modeSelect.getTitle());
  }
  
  @NotNull
  public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit,
	      @Nullable List<ExtensionFilter> filters)
  {
	return showFileChooser(modeSelect, dirInit, "",filters, null, modeSelect.getTitle());
  }

  @Override
  @NotNull
  public FileSelectionResult show(@NotNull SelectMode modeSelect,
  	@Nullable File dirInit, @Nullable String sFilename, @Nullable List<ExtensionFilter> filters, @Nullable RvTranslation trTitle)
  {
	  // This ignores the instance's own factories and builds a fresh chooser with no preselected
	  // format.
	  return JFXFileChooser.showFileChooser(modeSelect, dirInit, sFilename, filters,null, trTitle);
  }

  @NotNull
  public static FileSelectionResult showFileChooser(@NotNull SelectMode modeSelect,
	  @Nullable File dirInit, @Nullable String sFilename, @Nullable List<ExtensionFilter> filters,
	  @Nullable ExtensionFilter format,
	  @Nullable RvTranslation trTitle)
  {
	  FileChooser ch = new FileChooser(); 
	  if(sFilename != null) ch.setInitialFileName(sFilename);    
	  // A null title gives an empty window title rather than the mode's default.
	  ch.setTitle(trTitle == null?"":trTitle.toString());
	  // A dirInit that does not exist is ignored, and the chooser keeps its own default start
	  // location.
	  if (dirInit != null && dirInit.exists())
	  {
		  File dir = RvUtilFile.getFolder(dirInit);	  
		  if (dir != null)
		  {
			  ch.setInitialDirectory(dir);
		  }
		  // dirInit points to a file: preselect its name
		  if (!Objects.equals(dir, dirInit))
			  ch.setInitialFileName(dirInit.getName());
	  }
	  if (filters!= null)
	  {
		  for (ExtensionFilter filter : filters) {
			  ch.getExtensionFilters().add (filter); 
		  }			
	  }
	  if (format != null)
		  ch.setSelectedExtensionFilter(format);
	  
	  return showFileChooser(modeSelect, ch);
  }

  @Nullable
  public static File showDirectoryChooser(SelectMode modeSelect)
  {
	return showDirectoryChooser(modeSelect, null, modeSelect.getTitle());
  }

  @Nullable
  public static File showDirectoryChooser(@NotNull SelectMode modeSelect, @Nullable File dirInit,
	  @Nullable RvTranslation trTitle)
  {
	  DirectoryChooser ch = new DirectoryChooser();
	  ch.setTitle(trTitle == null?"":trTitle.toString());
	  // s_directoryLast is the fallback and may itself be null when no directory has been picked
	  // yet.
	  ch.setInitialDirectory(dirInit != null && dirInit.exists() ? dirInit : s_directoryLast);
	  FileSelectionResult res = showDirectoryChooser(modeSelect, ch);
	  if (!res.isValid())
		  return null;
	  // The choice is remembered only when the result is valid, so a cancelled dialog keeps the
	  // previous start folder.
	  s_directoryLast = res.getFile();
	  return s_directoryLast;
  }

  @NotNull
  public static FileSelectionResult showDirectoryChooser(SelectMode modeSelect, DirectoryChooser ch)
  {
	  FileSelectionResult results = new FileSelectionResult(null, null);

	if (!RvAppState.ifCurrentTest(RvAppState::isInitJavaFX))
	{
		Rvlog.logger.error("JavaFX NOT initialized for FileChooser.");
		return results;
	}

	  JFXFileChooser chooser = new JFXFileChooser(ch);
	  
	  List<File> vFiles = new ArrayList<File>();
	  switch(modeSelect)
	  {
	  case OPEN_ONE: vFiles.add(chooser.showOpenDialog());
		  break;
	  // A directory chooser has no save dialog, so SAVE_ONE shows the same open dialog as
	  // OPEN_ONE.
	  case SAVE_ONE: vFiles.add(chooser.showOpenDialog());
		  break;
	  default: Rvlog.logger.error("Unknown directory select mode: " + modeSelect);
		  break;
	  }
	  return new FileSelectionResult(vFiles, null);
  }
  
  /**
   * Runs one Callable on the JavaFX thread and returns its result on the calling thread. A modal
   * Swing dialog keeps Swing events flowing while the caller waits, so the Swing UI still repaints
   * but takes no input.
   */
  @SuppressWarnings("serial")
protected class SynchronousJFXCaller<T> {
    private final Callable<T> callable;

    public SynchronousJFXCaller(Callable<T> callable) {
      this.callable = callable;
      
    }

    public T call(long startTimeout, TimeUnit startTimeoutUnit) throws Exception {
      // Use two latches:
      // taskStarted counts down once Platform.runLater() started to run the task.
      final CountDownLatch taskStarted = new CountDownLatch(1);
      // modalityLatch counts down when the task is done and the modal dialog had
      // been requested to close. It does not mean the modal dialog had been
      // **actually** closed.  
      final CountDownLatch modalityLatch = new CountDownLatch(1);
      // true if the task has been cancelled, using the startTimeout parameter. If
      // this is set to true, the task.call() method never runs.
      final AtomicBoolean taskCancelled = new AtomicBoolean(false);
      
      // setVisible(true) on a modal dialog blocks until it is hidden. Zero opacity and
      // DO_NOTHING_ON_CLOSE keep it unseen and stop the user from dismissing it early.
      final JDialog modalBlocker = new JDialog();
      modalBlocker.setModal(true);
      modalBlocker.setUndecorated(true);
      // Opacity is not set under Linux
      if (!RvUtil.OperatingSystem.isLinux())modalBlocker.setOpacity(0.0f);
      modalBlocker.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      final FutureTask<T> task = new FutureTask<>(() -> {
        // This lock pairs with the recheck below, so the task either marks itself started or sees
        // the cancel flag, never both.
        synchronized (taskStarted) {
          if (taskCancelled.get()) return null;
          taskStarted.countDown();
        }
        try {
          return callable.call();
        } finally {
          // The hide request waits for modalityLatch even when the call throws, so it is queued
          // only after the countdown the caller posted before showing the blocker has run. Without
          // this wait, a hide that came before the show would leave setVisible(true) blocked
          // forever.
          modalityLatch.await();
          SwingUtilities.invokeLater(() -> modalBlocker.setVisible(false));
        }
      });
      Platform.runLater(task);
      // Waiting up to the start timeout, a JavaFX thread that is shut down or busy makes the call
      // fail instead of hanging.
      if (!taskStarted.await(startTimeout, startTimeoutUnit)) {
        synchronized (taskStarted) {
          // Recheck under synchronization.
          if (!taskStarted.await(0, TimeUnit.MILLISECONDS)) {
            taskCancelled.set(true);
            throw new IllegalStateException("JavaFX was shut down or is unresponsive");
          }
        }
      }
      // The countdown is posted to the Swing event queue before the blocker is shown, which
      // releases the task's finally block to request the hide.
      SwingUtilities.invokeLater(modalityLatch::countDown);
      modalBlocker.setVisible(true);
      // The blocker is only hidden by the task, so it is disposed here once setVisible returns.
      modalBlocker.dispose();
      // At this point the task had been started, and will proceed to completion.
      try {
        // The task has already finished at this point, so get() does not block. Its
        // ExecutionException is unwrapped so callers see the dialog's own exception or error.
        return task.get();
      } catch (ExecutionException ex) {
        Throwable ec = ex.getCause();
        if (ec instanceof Exception) throw (Exception) ec;
        else if (ec instanceof Error) throw (Error) ec;
        else throw new AssertionError("Unexpected exception type", ec);
      }
    }
  } 
   
}
