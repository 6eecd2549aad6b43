package properties;

import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import object.obj3d.volumes.RvGenericBoxItem;

import properties.IProperty.EditableState;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;

/**
 * Adds comment and hyperlink header fields for RvDEElement providers, plus an element body section
 * holding transformation and subclass-specific fields.
 */
public abstract class PM_Element extends PM_Base
{

	// ---------------------------------------
	// HEADER
	// ---------------------------------------

	@Override
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, IProperty.EditableState bGroup, EditableState bComments, EditableState bCommentsEye,
			EditableState bLink)
	{
		List<IFieldDescriptor> list = super.getPrincipleFields(provider, bGroup, bComments, bCommentsEye, bLink);
		// Providers that are not RvDEElement get only the base header fields.
		if (provider instanceof RvDEElement)
		{
			RvDEElement element = (RvDEElement) provider;

			// comments
			list.add(createCommentsTFD(element, bComments, bCommentsEye));

			// add a link
			if (bLink != EditableState.HIDDEN)
			{
				// opens the element's hyper path
				Action actHyper = new AbstractAction("")
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						element.openHyperPath();
					}
				};
				list.add(TypeField.createHyperPathDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelLink"), RvDEElement.ElementProperty.HYPERLINK,
						RvDENode.NodeProperty.FOLLOW_LINK, element, actHyper));
			}

		}
		return list;
	}

	private PM_TextFieldDescriptor createCommentsTFD(RvDEElement element, EditableState bComments, EditableState bCommentsEye)
	{
		// A HIDDEN comment state yields null, and getPrincipleFields adds that result to its list
		// unchanged.
		if (bComments == EditableState.HIDDEN)
			return null;

		List<String> listToggleIcons = ButtonFeatures.createIconStates("oeil_gris_16", "oeil_orange_16", "oeil_gris_16", "oeil_orange_16");
		ButtonFeatures ftCommentEye = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, null, listToggleIcons, 16, bCommentsEye, false, JToggleButton.class, null, null,
				TextFeatures.ACTION_NONE);
		TextFeatures ftCommentText = new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, bComments, JTextArea.class, null, false);

		// set comment field specifics
		RvConstraints.Mig migName = RvUtilComponent.getMigLabel();
		// The row constraint gives the comment area a minimum of 25 px, a preferred height of 40
		// px and a maximum of 100 px, and it grows and fills within that range.
		RvConstraints.Mig migComment = new RvConstraints.Mig(migName).vert("[25px:40px:100px, grow, fill]"); // default height is not very big

		return new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelComments"), RvDEBase.BaseProperty.COMMENT, RvDEBase.BaseProperty.SHOWCOMMENT, element, migComment,
				ftCommentText, ftCommentEye);
	}

	// ---------------------------------------
	// BODY
	// One convenient layout for entries that belongs to the same item.
	// ---------------------------------------
	protected static AtomicBoolean s_bTrans = new AtomicBoolean(false);
	/**
	 * These flags are static, so every section collapsed with the same flag shares one state
	 * across all providers and all PM_Element subclasses.
	 */
	protected static AtomicBoolean s_bBB = new AtomicBoolean(false);
	private static AtomicBoolean s_bElement = new AtomicBoolean(false);

	/**
	 * Whether the orientation of the element can be edited
	 *
	 * @return
	 */
	protected boolean isOrientable()
	{
		return true;
	}

	/**
	 * Return fields of all orientations, transformations and other miscellaneous fields.
	 *
	 * @return
	 */
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		// ordered list
		List<IFieldDescriptor> vFields = new ArrayList<IFieldDescriptor>();

		// fields of the base class
		vFields.addAll(super.getBodyFields(provider));

		// transformations of the element
		List<IFieldDescriptor> subs = new ArrayList<>();

		// The center is always editable. When the element is not orientable, the Euler angles are
		// still shown but disabled.
		IFieldDescriptor secTransformation = getTransformationFields(EditableState.ENABLED, isOrientable() ? EditableState.ENABLED : EditableState.DISABLED, provider);
		// Overrides of getTransformationFields may return null to drop the section.
		if (secTransformation != null)
			subs.add(secTransformation);

		// all miscellaneous fields
		getBodySubFields(provider, subs);

		// Subclasses fill subs through getBodySubFields. The section is added only if something
		// was put in it.
		PM_FieldSection secItem = new PM_FieldSection(getBodyTitle(), subs).collapsable(s_bElement);
		// the element may be empty
		if (!secItem.isEmpty())
			vFields.add(secItem);

		return vFields;
	}

	/**
	 * Returns as a default "Item"
	 *
	 * @return
	 */
	public @NotNull RvTranslation getBodyTitle()
	{
		return new RvTranslation("PM_RvDEItem.ttc.item");
	}

	/**
	 * The method to be overridden by subclasses to get fields
	 *
	 * @param subs
	 */
	protected void getBodySubFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs)
	{
		// By default the only extra fields come from the bounding-box section, which may add
		// nothing.
		addBBFields(provider, subs);
	}

	/**
	 * Get fields like center and transformation fields, without needing an instance.
	 *
	 * @param bCenter
	 * @param bEuler
	 * @param provider
	 * @return
	 */
	public static IFieldDescriptor getTransformationFieldsStatic(EditableState bCenter, EditableState bEuler, IRvPropertyProvider provider)
	{
		// A single column with wrap 1 places the center row above the angles row.
		RvConstraints.Mig migTransform = new RvConstraints.Mig("insets 0, alignx, center, wrap 1", "[grow,fill]", "[][]");
		migTransform.child("");

		// Title and rotation field depend on whether the Euler angles are shown
		String stringID = bEuler != EditableState.HIDDEN ? "PM_RvDEItem.ttc.pos_orientation" : "PM_RvDEItem.ttc.pos";
		// Hidden parts are passed as null entries. The title key changes with the visibility of
		// the Euler angles.
		PM_FieldSection section = new PM_FieldSection(new RvTranslation(stringID), TRANS_MATRIX_ID, migTransform, bCenter != EditableState.HIDDEN ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.CENTER, provider) : null,
				bEuler != EditableState.HIDDEN ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.EULER_ANGLES, provider) : null);
		section.collapsable(s_bTrans);
		return section;
	}

	private void addBBFields(@NotNull IRvPropertyProvider provider, List<IFieldDescriptor> subs)
	{
		// The bounding-box section is built only in a development environment. Otherwise subs is
		// left unchanged.
		if (!RvDebug.isDevelopmentEnvironment())
			return;

		RvConstraints.Mig mig = RvUtilComponent.getMigLabel();
		PM_FieldSection section = new PM_FieldSection(new RvTranslation("PM_RvDEElement.ttc.labelAABB"), 3, (RvConstraints) null, new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelDims"),
				RvGenericBoxItem.BoxProperty.DIMENSIONS, provider, mig), new PM_FieldDescriptor(new RvTranslation("PM_RvDEElement.ttc.labelPointMax"), RvDEElement.ElementProperty.POS_MAX,
						provider, mig),
				new PM_FieldDescriptor(new RvTranslation("PM_RvDEElement.ttc.labelPointMin"), RvDEElement.ElementProperty.POS_MIN, provider, mig));
		section.collapsable(s_bBB);
		subs.add(section);
	}

	/**
	 * Get fields like center and transformation fields for the current provider.
	 *
	 * @param bCenter
	 * @param bEuler
	 * @param provider
	 * @return
	 */
	public IFieldDescriptor getTransformationFields(EditableState bCenter, EditableState bEuler, IRvPropertyProvider provider)
	{
		// This is an instance hook so subclasses can override it. By default it is identical to
		// the static variant.
		return getTransformationFieldsStatic(bCenter, bEuler, provider);
	}
}
