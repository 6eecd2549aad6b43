package input;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

public class MouseGesture implements IGesture
{
  public static final String NAME_ALT = "Alt";
  public static final String NAME_SHIFT = "Shift";
  public static final String NAME_META = "Meta";
  public static final String NAME_CTRL = "Ctrl";

  public static final String NAME_ALT_GR = "Alt Graph";

  protected int m_iMask;

  /**
   * Union of the masks of buttons 1 to 20, computed once when the class loads.
   */
  public static final int ALL_MOUSE_BUTTON_MASK = getButtonDownMasks();

	public MouseGesture()
	{
		// resetStates is final, so a subclass cannot replace what runs here before its own fields
		// are set.
		this.resetStates();
	}
	
  public MouseGesture(int iMask)
  {
	  this();
		m_iMask = iMask;
  }
  
	/**
	 * Transfers states from the given source.
	 *
	 * @param source
	 */
	public MouseGesture(@NotNull MouseGesture source)
	{
		this();
		m_iMask = source.m_iMask;
	}
	
	@Override
  @NotNull
	public String toString()
	{
		return "Gesture: " + this.write();
	}

  @Override
  @NotNull
  public String write()
  {
    // Modifier and button names joined by "+", the separator parse splits on, e.g. "Ctrl+Button1".
    return InputEvent.getModifiersExText(m_iMask);
  }

	@Override
	public boolean parse(String s)
	{
		// Copied into an ArrayList because the list from Arrays.asList does not support remove.
		List<String> buttons = new ArrayList<>(Arrays.asList(s.split("\\+")));

		// Cleared first, so parse replaces the previous state rather than adding to it.
		this.resetStates();
		
		// remove returns whether the name was present, which sets or clears that key; removing it
		// also keeps it out of the button scan below.
		setMetaButtonDown(buttons.remove(MouseGesture.NAME_META));
		
		setCtrlButtonDown(buttons.remove(MouseGesture.NAME_CTRL));

		setShiftButtonDown(buttons.remove(MouseGesture.NAME_SHIFT));

		setAltButtonDown(buttons.remove(MouseGesture.NAME_ALT));

		// extract the button number from tokens like "Button3"
		Pattern p = Pattern.compile("Button[0-9]+");
		// Tokens that are neither one of the four removed modifiers nor ButtonN, NAME_ALT_GR
		// included, are skipped.
		for (String button : buttons)
		{
			Matcher m = p.matcher(button);

			if (!m.find())
			{
				continue;
			}

			String sInt = m.group(0);
			sInt = sInt.replaceAll("[^\\d]", "");
			// A number above 20 makes getMaskForButton throw IllegalArgumentException; Button0
			// clears all mouse buttons instead of setting one.
			int iButton = Integer.parseInt(sInt);

			// Not exclusive, so several ButtonN tokens all stay down together.
			setMouseButtonDown(iButton, true, false);
		}

		// False for an empty string or when no token was recognised.
		return isAnyDown();
	}
  
  /**
   * Returns true if any of the given mouse button were down.
   * If given 0 button(s) just checks if *ANY* buttons are down.
   * @param mouseIndices
   * @return 
   */
  public boolean isAnyMouseButtonDown(@Nullable Integer... mouseIndices)
  {
	  // A null array matches nothing, an empty one matches any button, and null entries are
	  // skipped.
	  if (mouseIndices == null)
	  {
		  return false;
	  }

	  if (mouseIndices.length == 0)
	  {
		  return isAnyMouseButtonDown();
	  }

	  for (Integer index: mouseIndices)
	  {
		  if (index == null)
		  {
			  continue;
		  }

		  if (this.isMouseButtonDown(index))
		  {
			  return true;
		  }
	  }

	  return false;
  }
  
  public boolean isAnyMouseButtonDown()
  {
    if ((m_iMask & getButtonDownMasks()) != 0) 
    {
      return true;
    }
    return false;
  }

	/**
	 * Returns true if ANY modifier keys are down.
	 *
	 * @return
	 */
	@Override
  public boolean isAnyModifierKeyDown()
	{
		// Any bit outside the button masks counts, not only the modifier keys set here.
		if ((m_iMask & ~getButtonDownMasks()) != 0)
		{
			return true;
		}

		return false;
	}
	
  public void clearAllMouseButtons()
  {
    m_iMask &= (~getButtonDownMasks());//clear all mouse button bits.
  }
  
	/**
	 * Returns true if at least one of the input states is pressed.
	 *
	 * @return
	 */
  public boolean isAnyDown()
	{
		if (m_iMask > 0)
		{
			return true;
		}
		return false;
	}
  
  public boolean areMouseButtonsDown(@Nullable Integer... mouseIndices)
  {
	  // Unlike isAnyMouseButtonDown, a null entry fails the check, and an empty array passes it.
	  if (mouseIndices == null)
	  {
		  return false;
	  }

	  for (Integer index : mouseIndices)
	  {
		  if (index == null)
		  {
			  return false;
		  }

		  if (!this.isMouseButtonDown(index))
		  {
			  return false;
		  }
	  }

	  return true;
}

	/**
	 * Explicitly set all buttons to not pressed.
	 */
	@Override
  public final void resetStates()
	{
		m_iMask = 0;
	}

  /**
   * Set the given mouse button to down or up. Button 0 clears all mouse
   * buttons.
   *
   * @param iMouseButton
   * @param bDown true to set the button down, false to release it.
   * @param bExclusive if true, we undo all existing mouse buttons
   */
  public void setMouseButtonDown(int iMouseButton, boolean bDown, boolean bExclusive)
  {
    // Button 0 always clears every mouse button and returns, whatever bDown is.
    if(bExclusive || iMouseButton == 0)
    {
      clearAllMouseButtons();
      if(iMouseButton == 0)
      {
        return;
      }
    }

    int iMask = InputEvent.getMaskForButton(iMouseButton);

    setMaskDown(iMask, bDown);
  }
  
  @Override
  public void setShiftButtonDown(boolean bDown)
  {
    setMaskDown(MouseEvent.SHIFT_DOWN_MASK, bDown);
  }

  @Override
  public void setCtrlButtonDown(boolean bDown)
  {
    setMaskDown(MouseEvent.CTRL_DOWN_MASK, bDown);
  }
  
  @Override
  public void setMetaButtonDown(boolean bDown)
  {
    setMaskDown(MouseEvent.META_DOWN_MASK, bDown);
  }

	@Override
  public void setAltButtonDown(boolean bDown)
	{
		setMaskDown(MouseEvent.ALT_DOWN_MASK, bDown);
	}

	@Override
  public void setAltGraphButtonDown(boolean bDown)
	{
		setMaskDown(MouseEvent.ALT_GRAPH_DOWN_MASK, bDown);
	}

	public void setMaskDown(int iMaskNew, boolean bDown)
	{
		m_iMask = RvUtil.setBit32ByMask(m_iMask, iMaskNew, bDown);
	}
	
  /**
   * Returns true if a given mouse Button is down in this gesture.
   * @param iMouseButton
   * @return 
   */
  public boolean isMouseButtonDown(int iMouseButton)
  {
    int iMaskNeeded = InputEvent.getMaskForButton(iMouseButton);
    if((iMaskNeeded & m_iMask) != 0)
    {
      return true;
    }
    return false;
  }
  
  @Override
  public boolean isShiftDown()
  {
    if((m_iMask & MouseEvent.SHIFT_DOWN_MASK) != 0)
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean isControlDown()
  {
    if((m_iMask & MouseEvent.CTRL_DOWN_MASK) != 0)
    {
      return true;
    }
    return false;
  }

  @Override
  public boolean isMetaDown()
  {
    if((m_iMask & MouseEvent.META_DOWN_MASK) != 0)
    {
      return true;
    }
    return false;
	}

	@Override
	public boolean isAltDown()
	{
		if ((m_iMask & MouseEvent.ALT_DOWN_MASK) != 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean isAltGraphDown()
	{
		if ((m_iMask & MouseEvent.ALT_GRAPH_DOWN_MASK) != 0)
		{
			return true;
		}
		return false;
	}

  protected static final int getButtonDownMasks()
  {
    // masks of buttons 1 to 20, as returned by InputEvent.getMaskForButton
    int allMouseButtons[] = 
    {
      InputEvent.BUTTON1_DOWN_MASK, 
      InputEvent.BUTTON2_DOWN_MASK, 
      InputEvent.BUTTON3_DOWN_MASK,
      16384,
      32768,
      65536,
      131072,
      262144,
      524288,
      1048576,
      2097152,
      4194304,
      8388608,
      16777216,
      33554432,
      67108864,
      134217728,
      268435456,
      536870912,
      1073741824
    };
    
    int iMaskMouse = 0;
    for (int i = 0; i < allMouseButtons.length; i++)
    {
      iMaskMouse |= allMouseButtons[i];
    }
    return iMaskMouse;
  }

  public int getFirstMouseButton()
  {
    // The lowest button down wins; 0 means none, as button 0 does in setMouseButtonDown.
    for(int i = MouseEvent.BUTTON1; i < 21; i++)
    {
      if(isMouseButtonDown(i))
        return i;
    }
    return 0;//none down
  }
    
  public boolean isEquivalent(Object obj)
  {
    if(!(obj instanceof MouseGesture))
    {
      return false;
    }
    
    MouseGesture g = (MouseGesture)obj;
    // Only the mask is compared, so every modifier and button must match.
    if(this.m_iMask != g.m_iMask)
    {
      return false;
    }
    
    return true;
  }
}
