package input;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class InputBinding
{
  private String m_sName;

  
  

  /**
   * Name of this binding. Used for serialization. Should be unique.
   */
@NotNull
  public String getName()
  {
    return m_sName;
  }

  /**
   * Gestures which must be satisfied for this binding.
   */
@NotNull
  protected List<IGesture> m_vGestures;

@NotNull
  public List<IGesture> getGestures()
  {
    return m_vGestures;
  }
  
  @NotNull
private final RvTranslation m_caption;

/**
 * The text the user will see for this binding.
 *
 * @return
 */
@NotNull
public RvTranslation getCaption()
{
	return m_caption;
}

@NotNull
	public RvTranslation getTooltip()
	{
		return m_caption.getTooltip();
	}

	public InputBinding(@NotNull String sName, @NotNull RvTranslation caption, MouseGesture... gestures)
	{
		m_sName = Objects.requireNonNull(sName, "Binding must contain unique non-null identifier name");
		m_caption = Objects.requireNonNull(caption, "Binding requires a caption.");
		// Gestures keep the order given here; writeLine emits that order and parseLine maps its
		// fields back onto it by index.
		m_vGestures = RvUtil.listCloneOf(gestures);
	}

	/**
	 * A copy of the given binding. The gestures themselves are shared.
	 *
	 * @param source
	 */
	@Deprecated
	public InputBinding(@NotNull InputBinding source)
	{
		// Starts with no gestures, then adds the source's gesture objects, so a change to a
		// gesture through either binding shows in both.
		this(source.getName(), source.getCaption());

		m_vGestures.addAll(source.getGestures());
	}

  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder(String.format("Binding %s (%s): [", getCaption().toString(), getTooltip().toString()));
    
    for(IGesture g: getGestures())
    {
      s.append(g.toString() + "\n");
    }
    s.append("]");
    return s.toString();
  }

  /**
   * At least one gesture must be defined for every binding, and no two of its gestures may be duplicates.<br>
   */
@NotNull
  public boolean isValid()
  {
    List<IGesture> gestures = this.getGestures();
    
    if(gestures.isEmpty())
      return false;
    
    if(IGesture.hasDuplicates(gestures))
      return false;
    
    return true;
  }
  
  /**
   * Pools the gestures of all given bindings, so the same gesture in two different bindings counts
   * as a duplicate too.
   */
  public static boolean hasDuplicates(InputBinding... bindings)
  {
	  List<IGesture> gestures = new ArrayList<>();
    for(InputBinding b: bindings)
    {
      gestures.addAll(b.getGestures());
    }
    
    return IGesture.hasDuplicates(gestures);
  }
  
  /**
   * Parser and writer must be symmetrical. The parser recycles the
   * write format of the gestures.
   *
   * @param params
   * @return
   */
  public boolean parseLine(List<String> params)
  {
    // Only the first two entries are read: the name, which must match, and the gesture text.
    // Returns false only when the name does not match; parse errors are logged and still return
    // true.
    if(!Objects.equals(this.getName(), params.get(0)))
      return false;
    
    String sVal = params.get(1);
    // Each ';' field is parsed into the existing gesture at the same index. Extra fields are
    // logged and dropped, and gestures without a field keep their previous state.
    String sBindings[] = sVal.split(";");
    for(int i = 0; i < sBindings.length; i++) 
    {
      String sBinding = sBindings[i];
      if(i >= this.getGestures().size()) 
      {
        Rvlog.logger.error("Cannot add NEW alternate bindings yet!");
      }
      else 
      {
        IGesture gesture = getGestures().get(i);
        if(!gesture.parse(sBinding)) 
        {
          Rvlog.logger.error("Error parsing!");
        }
      }
    }
    
    return true;
  }
  /**
   * Complementary to parseLine.
   */
  public String writeLine()
  {
    // Example: a binding named Pan with two gestures gives "Pan::Ctrl+Button1;Button3".
    StringBuilder s = new StringBuilder(getName() + "::");
    for(int i = 0; i < getGestures().size(); i++) 
    {
      if(i > 0) 
      {
        s.append(";");
      }
      
      IGesture gesture = getGestures().get(i);
      s.append(gesture.write());
    }
    return s.toString();
  }

  /**
   * Returns true if the gestures of this are identical to those of another
   * binding.
   *
   * @param bindingNew
   * @return
   */
  public boolean isEquivalent(InputBinding bindingNew)
  {
    if(this.getGestures().size() != bindingNew.getGestures().size())
    {
      return false;
    }

    // Order matters: the same gestures in another order are not equivalent.
    for(int i = 0; i < this.getGestures().size(); i++)
    {
      if(!bindingNew.getGesture(i).equals(this.getGesture(i)))
      {
        return false;
      }

    }

    return true;
  }

  private IGesture getGesture(int i)
  {
    if(i >= this.getGestures().size())
    {
      return null;
    }
    return m_vGestures.get(i);
  }

public void resetStates()
	{
		for (IGesture g : this.getGestures())
		{
			g.resetStates();
		}
	}
}
