/*
 * Wraps a scene item or item group with its clash participation status, threshold and identity. It
 * is built either from a live element, taking defaults from the RvClashManager singleton, or from
 * a serialized key/value map. In the second case the element is looked up again in the project's
 * group structure by id and item flag. invoke answers a few function names itself and forwards
 * every other name to the wrapped element. switchStatus toggles participation, then has the
 * manager persist the change and notify listeners.
 */
package clash;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;

import io.project.IRvProject;

import java.nio.file.Path;
import java.util.Map;

import rv3D.NotNull;

import util.gen.RvUtilFrom;

public class ClashDEElement{

  //==================================
  // private variables
  //==================================

  private double m_threshold;
  private int m_id;
  private boolean m_bIsItem;

  private Path m_transientPath;
  private RvDEElement m_element;
  private final IRvProject m_project;
  private RvClashManager.CLASH_STATUS  m_status;


  //========================
  // SERIALISATION
  //========================

  private static final String ID = "id";
  private static final String CLASS_ID = "classId";
  private static final String CLASH_ENABLE = "clashEnable";
  private static final String THRESHOLD = "threshold";
  private static final String TRANSIENT_FILE = "sourceFile";
  private static final String CLASH_ELEMENT_STATUS = "status";
  private static final String CLASH_ELEMENT_TYPE = "type";
  private static final String CLASH_ELEMENT_NAME = "name";

  public ClashDEElement(@NotNull RvDEElement element) {
    // A live element starts as participating (CLASH) with the manager's current threshold.
    m_id = (int) element.id();
    m_bIsItem = element instanceof RvDEItem;
    m_transientPath = null;
    m_element = element;
    m_project = element.getRelatedProject();
    m_status = RvClashManager.CLASH_STATUS.CLASH;
    m_threshold = RvClashManager.getInstance().getThreshold();
  }

  /**
   * Fields without a matching key keep Java defaults: status stays null, which isbIsParticipating
   * treats as not participating, threshold stays 0 and id stays 0.
   */
  public ClashDEElement(Map<String, Object> data, @NotNull IRvProject project) {
    m_project = project;
    buildClashDEElement(data);
  }

  ///================================
  //// REBUILD FOR SERIALIZATION
  ///================================

  protected void buildClashDEElement(Map<String, Object> data) {
      // The casts expect a Double for threshold, an Integer for id and a Boolean for clashEnable;
      // other types throw ClassCastException. Unknown keys are ignored, and the element lookup
      // runs after the loop, so id and item flag are both set whatever the entry order.
      for(var entry: data.entrySet()){
        final String key = entry.getKey();
        final Object value = entry.getValue();
        switch(key){
          case THRESHOLD -> {
            setThreshold((Double)value);
          }
          case ID -> {
            setId((Integer)value);
          }
          case CLASS_ID -> {
            // Any non-null class id marks the element as an item; a missing or null value leaves
            // it as a group.
            setbIsItem(value != null);
          }
          case CLASH_ENABLE -> {
            setStatus((Boolean)value ? RvClashManager.CLASH_STATUS.CLASH: RvClashManager.CLASH_STATUS.NONE);
          }
          case TRANSIENT_FILE -> {
            setTransientPath(value);
          }
          default -> {
          }
        }
      }
      attachedDEElement();
  }

  private void attachedDEElement() {
    RvGroupStructure gS = m_project.getDE().getGroupStructure();
    // The lookup result is stored as is, and getName, invoke and contextDependentType each check
    // for a null element.
    if(isItem()) {
      setElement(gS.getItem(getId()));
    } else {
      setElement(gS.getItemGroupById(getId()));
    }
  }

  public RvDEElement getElement() {
      return m_element;
  }

  private void setElement(RvDEElement element) {
      m_element = element;
  }

  public double getThreshold() {
      return m_threshold;
  }

  private void setThreshold(double threshold) {
      m_threshold = threshold;
  }

  public boolean isbIsParticipating() {
    if (m_status == RvClashManager.CLASH_STATUS.CLASH) return true;
    else return false;
  }

  public boolean isItem() {
      return m_bIsItem;
  }

  private void setbIsItem(boolean bIsItem) {
      m_bIsItem = bIsItem;
  }

  private int getId() {
      return m_id;
  }

  private void setId(int id) {
      m_id = id;
  }

  private Path getTransientPath() {
    return m_transientPath;
  }

  private void setTransientPath(Object transientPath) {
    m_transientPath = RvUtilFrom.toPath(transientPath);
  }

  public RvClashManager.CLASH_STATUS getStatus() {
    return m_status;
  }

  private void setStatus(RvClashManager.CLASH_STATUS status) {
    m_status = status;
  }

  public String getName() {
    return m_element != null ? m_element.name() : "";
  }

  /**
   * "status" returns a Boolean for participation and "name" never returns null. Names not matched
   * here go to the wrapped element, or return null when no element is attached.
   */
  public Object invoke(String functionName, String... params) {
    switch (functionName) {
      case CLASH_ELEMENT_STATUS -> {
        return getStatus() == RvClashManager.CLASH_STATUS.CLASH ? Boolean.TRUE : Boolean.FALSE;
      }
      case CLASH_ELEMENT_NAME->{
        return getName();
      }
      case CLASH_ELEMENT_TYPE->{
        return m_element != null ? m_element.type() : null;
      }
      case "contextDependentType"->{
        return contextDependentType();
      }
      case "getStringStatus"->{
        return getStringStatus();
      }
      default -> {
      }
    }
    return m_element != null ? m_element.invoke(functionName, params) : null;
  }

  private Object getStringStatus() {
    return getStatus() != null ? getStatus().toString() : "";
  }

  private String contextDependentType() {
    if(m_element == null) return null;
    if(m_element instanceof RvDEItemGroup group) group.contextDependentType();
    return m_element.contextDependentType();
  }

  public void switchStatus() {
    // The status changes before the manager writes its file, so both the saved state and the
    // listeners notified afterwards see the new value. Any status other than CLASH, including
    // null, becomes CLASH.
    if(getStatus() == RvClashManager.CLASH_STATUS.CLASH) {
      setStatus(RvClashManager.CLASH_STATUS.NONE);
    } else {
      setStatus(RvClashManager.CLASH_STATUS.CLASH);
    }
    RvClashManager.getInstance().writeClashObjectToJsonFile();
    RvClashManager.getInstance().fireEventStatusChanged(this);
  }
}
