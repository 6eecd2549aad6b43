package subscriptions;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import io.util.RvUtilFormat;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import preferences.Translation;

import properties.RvConstraints;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * Dialogue représentant le partage d'un groupe vers le dossier de souscriptions
 * paramétré par l'utilisateur.
 */
public class ShareGroupDialog extends JDialog implements IEventConsumer {

    private static final long serialVersionUID = 1L;

	/** Keyboard listener */
	ActionListener escapeKeyActionListener = e -> discardAndCloseDialog();

    /** Variable indiquant l'état d'une option de la boite de dialogues */
    private boolean someOptionshaveChanged = false;

    /** Bouton valider. */
    private JButton btnValidate;
    /** Nom du dossier de partage. */
    private JTextField textFieldShareFolder;
    /** Nom du partage. */
    private JTextField tfShareName;

    /** Configuration des paramètres de l'application. */
    @NotNull
    private final RvConfiguration m_cfgMySurvey;
    /** Groupe à partager. */
    @NotNull
    private final RvDEItemGroup m_groupToShare;

    /** Champ de texte pour stocker le nom de la personne partageant le groupe. */
    private JTextField tfPublisherName;
    /** Champ de texte pour stocker le nom du groupe source. */
    private JTextField tfGroupName;
    /** Résultat de l'opération d'export. */
    @NotNull
    private ExportResult m_result = new ExportResult();
    /** Zone de commentaires du partage. */
    private JTextArea textAreaComments;
    /** Nom du fichier de partage existant. */
    private String m_fileNameExistingShare = "";
    /** Bouton de suppression du groupe des souscriptions. */
    private JButton m_btnDelete;
    /** Bouton de refus du groupe souscrit. */
    private JButton btnRefuse;
    /** Groupe des boutons de soumission à validation. */
    private final ButtonGroup submitToValidationbuttonGroup = new ButtonGroup();
    /** Mode de soumission des propositions de partage. */
    private SubscriptionMode mSubscriptionsMode = SubscriptionMode.DEFAULT;
    /** Système collaboratif gérant l'ensemble des mécanismes de collaboration entre
     *  l'utilisateur courant et MySurvey. */
    private CollaborativeSystemManager collaborativeManager;
    /** Manager en charge du workflow. */
    private ValidationWorkflowManager m_manValidationWorkflow;

    /** Flag indiquant si le groupe doit être soumis à validation. */
    private boolean mMustbeSubmittedToValidated;

    /** Flag indiquant si le groupe a déjà été soumis à validation. */
    private boolean m_bHasItAlreadyBeenSubmittedToValidation = false;

    /** Objet de souscription lié au groupe soumis à dialogue. */
    @Nullable
    private SubscriptionObject m_subObj;

    /**
     * Constructeurs normal.<br>
     * - On n'a encore jamais soumis le groupe à validation.
     *
     * @param parent window ({@code null} if none)
     * @param mySurveyConfig MySurvey configuration
     * @param groupToShare the {@code RvDEItemGroup} to be shared
     */
    public ShareGroupDialog(@Nullable final Window parent, @NotNull final MySurveyConfiguration mySurveyConfig,
    						@NotNull final RvDEItemGroup groupToShare) {
        this(parent, mySurveyConfig, false, groupToShare);
        // m_subObj must be set before initLayout, because updateFields reads it to pick the title,
        // the file name and the publisher.
        m_subObj = getSharedSubscriptionObject(m_groupToShare);
        initLayout(parent);
    }

    /**
     * <b>Second constructeur.</b><br>
     * - Partage basé sur un objet de souscription existant.
     *
     * @param cfgSystem MySurvey configuration
     * @param subObj raw subscription object
     * @param parent window ({@code null} if none)
     * @param isValidation <code>TRUE</code> if this share is based on a
     * 					   subscription object coming from the
     *                     <code>ValidationProcess</code> group
     */
    public ShareGroupDialog(@Nullable Window parent, @NotNull RvConfiguration cfgSystem,
    						@NotNull SubscriptionObject subObj, boolean isValidation) {
    	// Unlike the first constructor, this one does not build the layout. initLayout(parent) has
    	// to run before doModal, since the text fields and buttons are only created there.
    	this(parent, cfgSystem, isValidation, subObj.getGroup(true));
    	m_subObj = subObj;
    }

    /**
     * Private constructor setting common options for all constructors.
     *
     * @param parent window ({@code null} if none)
     * @param mySurveyConfig MySurvey's config
     * @param isAValidation is it a share coming from validation ?
     * @param group group to share
     *
     * @throws NullPointerException if {@code mySurveyConfig} or {@code group}
     * 								is {@code null}
     */
    private ShareGroupDialog(@Nullable final Window parent,
    						 @NotNull final RvConfiguration mySurveyConfig,
    						 final boolean isAValidation,
    						 @NotNull final RvDEItemGroup group) {

    	// APPLICATION_MODAL makes setVisible(true) in doModal block until the dialog closes, so
    	// doModal returns the final m_result.
    	super(parent, java.awt.Dialog.ModalityType.APPLICATION_MODAL);

    	/* les paramètres */
    	m_groupToShare = Objects.requireNonNull(group);
    	// Both arguments are required. A null value throws NullPointerException before any UI is
    	// built.
    	m_cfgMySurvey = Objects.requireNonNull(mySurveyConfig);

    	/* l'icône */
        setIconImage(Toolkit.getDefaultToolkit().getImage(
        		     ShareGroupDialog.class.getResource("/PROGRAMDATA/RESOURCES/icons/dialogues/share_orange.png")));

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Récupération du système collaboratif
        collaborativeManager = MySurveyAppState.getCurrent().getCollaborativeSystemManager();

        // Politique de partage du système collaboratif
        mSubscriptionsMode = collaborativeManager.getSharePolicy();

        // Workflow de validation : On se raccroche au workflow actuel du système collaboratif.
        m_manValidationWorkflow = collaborativeManager.getValidationWorflowManager();

        // initLayout reads this flag to choose between the Delete and Refuse buttons, so it has to
        // be set before the layout is built.
        m_bHasItAlreadyBeenSubmittedToValidation = isAValidation;
        /* pour la touche Échappement */
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
        rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        addWindowListener(new WindowAdapter() {
        	public void windowOpened(WindowEvent arg0) {
        	}
        	// Closing the window takes the same path as Cancel and Escape.
        	public void windowClosing(WindowEvent arg0) {
        		discardAndCloseDialog();
        	}
        });
    }

    /**
     * Retrouve l'objet de souscription correspondant au fichier partagé du groupe.
     *
     * @param groupToConsider group to consider
     * @return subscription corresponding, or {@code null} if none
     */
    protected static SubscriptionObject getSharedSubscriptionObject(RvDEItemGroup groupToConsider) {
        // There is no subscription for a null group or for a group without shared-file metadata.
        if (groupToConsider == null) {
            return null;
        } else {
            Object metadata = groupToConsider.getMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
            Path path = null;
            SubscriptionObject subObj = null;
            if (metadata != null) {
                // An unparsable metadata string makes Paths.get throw InvalidPathException out of
                // this method.
                path = Paths.get(metadata.toString());
                subObj = MySurveyAppState.getCurrent().getSubscriptionMan().getRecordFromAbsolutePath(path);
            }
            return subObj;
        }
    }

	/**
	 * Initialisation de l'interface graphique.
	 *
	 * @param parent la fenêtre parente
	 */
	public final void initLayout(final Window parent) {
		try {
			setBounds(100, 100, 550, 400);

			/* *************************************************
			 * Layout principal de la boite de dialogue.
			 * *************************************************/
			RvConstraints.Mig mig = new RvConstraints.Mig(
					"gapy 0",
					"[400px,grow]",
					// Les 7 rows
					"[][][][][100px,grow][][]"
					);
			getContentPane().setLayout(mig.construct());


			/* *******************************************
			 * Partie concernant la demande de controle.
			 *
			 *  => RadioButton oui / non.
			 *
			 ********************************************/
			JPanel pnlValidation = new JPanel();
			pnlValidation.setFocusTraversalKeysEnabled(false);
			pnlValidation.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			getContentPane().add(pnlValidation, "cell 0 0,grow");
			pnlValidation.setLayout(new MigLayout("", "[240.00px][grow][]", "[grow,top]"));

			JLabel lblCePartageDoitil = new JLabel(Translation.getString("Dialog_NewShare.lblCePartageDoitil.text"));
			pnlValidation.add(lblCePartageDoitil, "cell 0 0");

			// => Soumettre à validation // Ne pas soumettre à validation.
			JRadioButton yesValidate = new JRadioButton(Translation.getString("Dialog_NewShare.rdbtnNewRadioButton.text"));
			JRadioButton noValidate = new JRadioButton(Translation.getString("Dialog_NewShare.rdbtnNewRadioButton_1.text"));

			// Champ du dossier de partage, non éditable
			textFieldShareFolder = new JTextField();
			// The share folder is display only. Both radio branches keep it disabled.
			textFieldShareFolder.setEnabled(false);
			textFieldShareFolder.setEditable(false);

			// Action listeners fire only on a user click or doClick(); setSelected() does not run
			// them, so every branch of the switch below sets mMustbeSubmittedToValidated itself.
			ActionListener yesNoAction = e -> {
				if (yesValidate.isSelected()) {
					mMustbeSubmittedToValidated = true;
					textFieldShareFolder.setEnabled(false);
				}
				if (noValidate.isSelected()) {
					mMustbeSubmittedToValidated = false;
					textFieldShareFolder.setEnabled(false);
				}
			};

			// Bouton Yes
			submitToValidationbuttonGroup.add(yesValidate);
			pnlValidation.add(yesValidate, "flowx,cell 1 0,alignx right");
			yesValidate.addActionListener(yesNoAction);

			// Bouton No
			noValidate.setSelected(true);
			submitToValidationbuttonGroup.add(noValidate);
			pnlValidation.add(noValidate, "cell 2 0,alignx left");
			noValidate.addActionListener(yesNoAction);

			// DEFAULT forbids submission, VALIDATION leaves the choice open, and
			// MANDATORYVALIDATION forces it. A group already carrying a validation status is
			// pushed to Yes in VALIDATION mode.
			switch (mSubscriptionsMode) {
				case DEFAULT:
					// On force la case à 'NoSubmitChecked'
					if (!noValidate.isSelected())
						noValidate.setSelected(true);
					noValidate.setEnabled(true);
					yesValidate.setEnabled(false);
					mMustbeSubmittedToValidated = false;
					break;
				case VALIDATION:
					noValidate.setEnabled(true);
					yesValidate.setEnabled(true);
					mMustbeSubmittedToValidated = false;
					if (isAValidationStatus(m_groupToShare)) {
						noValidate.setEnabled(false);
						noValidate.setSelected(false);
						// doClick() selects Yes and also runs yesNoAction, which sets the flag to
						// true.
						yesValidate.doClick();
					}
					break;
				case MANDATORYVALIDATION:
					if (!yesValidate.isSelected())
						yesValidate.setSelected(true);
					noValidate.setEnabled(false);
					// setSelected above did not run the listener, so the flag is set here by hand.
					mMustbeSubmittedToValidated = true;
					break;
				default:
					// An unknown mode is only logged, and the flag keeps its earlier value.
					if (Rvlog.logger != null) Rvlog.logger.error("[PARTAGE] : No subscription mode defined. Shouldn't be possible.");
			}

			// doClick() does nothing on a disabled button. In DEFAULT mode Yes is disabled, so the
			// flag stays false here. The export still counts as a validation through
			// m_bHasItAlreadyBeenSubmittedToValidation.
			if (m_bHasItAlreadyBeenSubmittedToValidation) {
				yesValidate.doClick();
				yesValidate.setVisible(false);
				noValidate.setVisible(false);
				lblCePartageDoitil.setText("Contrôle en cours...");
			}


			/* **********************************************
			 * Partie concernant le répertoire de souscriptions
			************************************************ */
			JPanel panelSharedFolder = new JPanel();
			getContentPane().add(panelSharedFolder, "cell 0 1,grow");
			panelSharedFolder.setLayout(new MigLayout("", "[grow]", "[][]"));

			/* *******************************************
             * Icône du répertoire de partage
             ******************************************* */
            JLabel labelIconSubscriptionFolder = new JLabel("");
            labelIconSubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 18));
            panelSharedFolder.add(labelIconSubscriptionFolder, "flowx,cell 0 0");

            /* *******************************************
             * Champ affichant le dossier de partage
			 ******************************************* */
            panelSharedFolder.add(textFieldShareFolder, "cell 0 0,grow");

			/* ********************************************
			 * Partie concernant le nom de la publication +
			 *                                            +
			 * => éditable : Saisir le nom du partage =>  +
			 *                       ma_publication       +
			 ******************************************** */
			JPanel pnlNames = new JPanel();
			getContentPane().add(pnlNames, "cell 0 2,grow");
			pnlNames.setLayout(new MigLayout("", "[400.00,grow][150px:n,grow]", "[]"));

			/* *******************************************************
			 * LABEL Partage
			 *******************************************************/
			JLabel labelShareName = new JLabel(Translation.getString("Dialog_NewShare.ttc.lblShareName"));
			pnlNames.add(labelShareName, "cell 0 0");

			/* *******************************************************
			 * ZONE de définition du nom de fichier
			 ******************************************************* */
			tfShareName = new JTextField();
			pnlNames.add(tfShareName, "cell 0 1 2 1,grow");

			/* *******************************************************
			 * LABEL Nom du groupe
			 *******************************************************/
			JLabel labelGroupName = new JLabel(Translation.getString("Dialog_NewShare.ttc.lblGroupName"));
			pnlNames.add(labelGroupName, "cell 0 2");

			/* *******************************************************
			 * LABEL Nom du partageur
			 ******************************************************* */
			JLabel labelPublisherName = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblPartagerEnTant"));
			pnlNames.add(labelPublisherName, "cell 1 2");

			/* *******************************************************
			 * VARIABLE nom du groupe non modifiable
			 ******************************************************* */
			tfGroupName = new JTextField();
			tfGroupName.setEditable(false);
			pnlNames.add(tfGroupName, "cell 0 3,grow");

			/* *******************************************************
			 * VARIABLE stockant le nom du partageur
			 ******************************************************* */
			tfPublisherName = new JTextField();
			pnlNames.add(tfPublisherName, "cell 1 3,grow");


			/* ****************************************************
			 * Partie concernant les commentaires.
			 * ****************************************************/
			JPanel pnlComment = new JPanel();
			pnlComment.setBorder(
					new TitledBorder(null,
									 Translation.getString("Dialog_NewShare.ttc.lblComments"),
					TitledBorder.LEADING,
					TitledBorder.TOP,
					null,
					null));
			getContentPane().add(pnlComment, "cell 0 4,grow");
			pnlComment.setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));

			textAreaComments = new JTextArea();
            // This keeps the Refuse button's enabled state in step with the comment text.
            // btnRefuse is still null at this point, hence the null check in updateRefuseButton.
            RvUtilComponent.addChangeListener(textAreaComments, e -> updateRefuseButton());
			pnlComment.add(textAreaComments, "cell 0 0,grow");

			JPanel panel3 = new JPanel();
			getContentPane().add(panel3, "cell 0 5,grow");
			panel3.setLayout(new MigLayout("", "[]", "[][]"));

			// Checkbox permettant de choisir la possibilité d'appropriation du groupe ou pas
			JCheckBox cbAllowAppropriation = new JCheckBox(Translation.getString("Dialog_NewShare.ttc.cbAllowApproriation"));
			cbAllowAppropriation.setEnabled(false);
			panel3.add(cbAllowAppropriation, "cell 0 0");

			/* ****
			 * Boutons "Valider, Annuler et supprimer / refuser"
			 * - Valider.
			 * - Annuler.
			 * - Supprimer le groupe ou refuser le partage.
			 *
			 * ****/
			JPanel panelFolderchooserButtons = new JPanel();
			getContentPane().add(panelFolderchooserButtons, "cell 0 6,grow");
			panelFolderchooserButtons.setLayout(new MigLayout("ins 0", "[129.00][123.00][grow]", "[grow]"));

			if (!m_bHasItAlreadyBeenSubmittedToValidation) {
				btnValidate = new JButton(Translation.getString("Dialog_NewShare.ttc.btnValidate"));
				btnValidate.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 16));
			} else {
				btnValidate = new JButton(Translation.getString("Dialog_NewShare.ttc.btnValidate2"));
				btnValidate.setIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconGreenSmall.png", 16));
			}
			btnValidate.setToolTipText("Push the group to the shared folder.");
			btnValidate.setActionCommand("OK");
			btnValidate.setEnabled(true);
			btnValidate.addActionListener(arg0 -> {
				// Only an empty name is rejected. A name made only of spaces is accepted.
				if (!tfShareName.getText().isEmpty()) {
					validateShareAndCloseDialog();
				} else {
					String dialogmsg;
					String dialogtitle;
					dialogmsg = "Le nom de la publication ne peut pas être vide.";
					dialogtitle = "Erreur";
					JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
				}
			});
			panelFolderchooserButtons.add(btnValidate, "cell 2 0,grow");

			JButton btnCancel = new JButton(Translation.getString("Dialog_NewShare.ttc.btnCancel"));
			btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel_small.png", 16));
			btnCancel.setActionCommand("Cancel");
			btnCancel.addActionListener(
					e1 -> discardAndCloseDialog()
					);
			btnCancel.setToolTipText("Ignore any changes to this shared group.");
			panelFolderchooserButtons.add(btnCancel, "cell 0 0,grow");

			// After the build, exactly one of m_btnDelete and btnRefuse is non-null. Delete exists
			// for a fresh share and Refuse for one already submitted.
			if (!m_bHasItAlreadyBeenSubmittedToValidation) {
				m_btnDelete = new JButton(Translation.getString("Dialog_NewShare.ttc.btnRemove"));
				m_btnDelete.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "pouby_24.png", 24));
				m_btnDelete.setRolloverIcon(RvIconHelper.setImageIcon("icons/dialogues/", "pouby_bleu_24.png", 24));
				m_btnDelete.setActionCommand("Delete");
				m_btnDelete.addActionListener(
						arg0 -> removePublicationAction()
						);
				panelFolderchooserButtons.add(m_btnDelete, "cell 1 0,grow");
			} else {
				/** Gestion du bouton Refuser */
				btnRefuse = new JButton(Translation.getString("Dialog_NewShare.ttc.btnRefuse"));
				// A refusal must carry a comment, so Refuse starts enabled only when the comment
				// area already has text.
				btnRefuse.setEnabled(!textAreaComments.getText().isEmpty());
				btnRefuse.setIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconRedSmall.png", 24));
				btnRefuse.setRolloverIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconRedSmall.png", 24));
				btnRefuse.setActionCommand("Refuse");
				/**
				 * Activité liée au bouton Refuser
				 */
				btnRefuse.addActionListener(arg0 -> {
					// The comment is stored on the subscription before refuseShare so that the
					// refusal carries it.
					if (m_subObj != null) {
						m_subObj.setComment(textAreaComments.getText());
						m_manValidationWorkflow.refuseShare(m_subObj);
						MySurveyAppState.getCurrent().getSubscriptionMan().removeAllRelatedNotifications(m_subObj);
						closeWindow();
					} else {
						if (Rvlog.logger!=null) Rvlog.logger.error("On ne devrait pas arriver dans ce cas-là");
					}
				});
				panelFolderchooserButtons.add(btnRefuse, "cell 1 0,grow");
			}

			/* *******************************************
			 * Le bouton de suppression est désactivé si
			 * le partage doit être soumis à validation.
			 ******************************************* */
			if ((m_btnDelete != null) && (mMustbeSubmittedToValidated)) {
				m_btnDelete.setEnabled(false);
			}

			// This overrides the position from setBounds and keeps the 550x400 size.
			setLocationRelativeTo(parent);

			// This must run last, after every field it fills has been created.
			updateFields();

		} catch (Exception e) {
			// A failure during the build is only logged, so the dialog can still be shown partly
			// built.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

    private void updateRefuseButton() {
        if (btnRefuse != null) {
            btnRefuse.setEnabled(!textAreaComments.getText().isEmpty());
        }
    }

    /**
     * Mise à jour des champs de texte.
     */
    private void updateFields() {
        try {
            someOptionshaveChanged = false;
            if (m_btnDelete != null) {
                // Delete is hidden by default. It is shown only when an existing share is found
                // below.
                m_btnDelete.setVisible(false);
            }

            Path pathShareFolder = m_cfgMySurvey.get_SHAREFOLDER_PATH();
            String sName = m_groupToShare.name();
            String sShareasUser;
            String sShareFileName;
            if (m_subObj != null) {
                setTitle(Translation.getString("Dialog_NewShare.ttc.titleUpdate"));
                sShareasUser = m_subObj.getSharedAsUser();
                sShareFileName = RvUtilFile.getBaseName(m_subObj.getPath().getFileName().toString());
                if ((m_btnDelete != null) && (m_groupToShare.isShared())) {
                    m_btnDelete.setVisible(true);
                }
            } else {
                setTitle(Translation.getString("Dialog_NewShare.ttc.title"));
                sShareasUser = getShareAsUser();
                String sCurrentUserName = m_cfgMySurvey.get_USER_NAME();
                // Worked example: group "Parcelles", share-as "A" and user "B" give "Parcelles par
                // A (B)". When share-as equals the user name, the result is just "Parcelles par
                // B".
                String str = " par " + sShareasUser;
                if (!sShareasUser.equals(sCurrentUserName)) {
                    str += " (" + sCurrentUserName + ")";
                }
                sShareFileName = m_groupToShare.name() + str;
                String existingShareFileString = m_groupToShare.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
                // An earlier shared file takes over the proposed name, using its base name without
                // extension. The stored SHAREDBY publisher is used unless the share is already in
                // validation.
                if (!RvUtil.isNullOrEmpty(existingShareFileString)) {
                    m_fileNameExistingShare = FilenameUtils.getBaseName(existingShareFileString);
                    sShareFileName = m_fileNameExistingShare;
                    if (!m_bHasItAlreadyBeenSubmittedToValidation) {
                        sShareasUser = m_groupToShare.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY);
                    }
                    if (m_btnDelete != null) {
                        m_btnDelete.setVisible(true);
                    }
                    btnValidate.setText(Translation.getString("Dialog_NewShare.ttc.btnValidateUpdate"));
                }
            }
            tfGroupName.setText(sName);
            tfGroupName.setToolTipText("The name of the source group.");
            tfPublisherName.setText(sShareasUser);
            tfPublisherName.setToolTipText("The username to attach to the pushed group.");
            tfShareName.setText(sShareFileName);
            tfShareName.setToolTipText("The name of the pushed group.");
            textAreaComments.setText(m_subObj != null ? m_subObj.getComment() : "");
            textAreaComments.setToolTipText("Comments to attach to the pushed group.");
            textFieldShareFolder.setText(pathShareFolder.toString());
            textFieldShareFolder.setToolTipText("The output path to push shared groups to.");
        } catch (Exception e) {
            Rvlog.logger.error("Publishing share error : " + Rvlog.toString(e));
        }
    }

    private String getShareAsUser() {
        String shareAs = m_cfgMySurvey.get_SHAREASUSER();
        // A null or empty configured share-as name falls back to the user name.
        if (RvUtil.isNullOrEmpty(shareAs)) {
            shareAs = m_cfgMySurvey.get_USER_NAME();
        }
        return shareAs;
    }

    /**
     * Validation du partage et fermeture de la boite de dialogue
     */
    public void validateShareAndCloseDialog() {

        Path folderShare = m_cfgMySurvey.get_SHAREFOLDER_PATH();
        String filenameShare = tfShareName.getText();
        // The extension is ensured here, and the file is looked up by absolute path inside the
        // configured share folder.
        Path sharedPath = folderShare.resolve(RvUtilFormat.EXT_MSZ.ensureAppend(filenameShare, true));

        m_subObj = MySurveyAppState.getCurrent()
                                   .getSubscriptionMan()
                                   .getRecordFromAbsolutePath(sharedPath);
        // m_subObj is replaced by the record found at the typed name. If the name was changed, a
        // share object passed to the constructor is dropped here, and a new one is created when
        // none exists at the new path.
        if ((m_subObj == null)) {
        	/* on n'a encore jamais partagé ce groupe */
            createShare(folderShare, filenameShare);
        }

        /* Mise à jour des propriétés partagées du fichier de
         * souscription de partage.
         */
        updateShare();

        // Vérifie que la publication peut encore être modifiée.
        if (!checkValid()) {
            return;
        }

        // On ajoute au ZIP l'information comme quoi le partage doit être soumis à validation.
        String additionalZipMetaDatas = appendToZIP();

        String sUserName = tfPublisherName.getText();
        String sGroupName = filenameShare;
        String appropriationList = "";
        // The export is marked as a validation when submission is requested now or was made
        // earlier.
        boolean isValidation = mMustbeSubmittedToValidated || m_bHasItAlreadyBeenSubmittedToValidation;

        ExportResult shareSuccess = ShareUtil.shareGroup(this, m_groupToShare, m_cfgMySurvey,
                sGroupName, folderShare, sUserName, appropriationList, textAreaComments.getText(),
                m_subObj, isValidation, additionalZipMetaDatas);

        // Si l'état de validation est en erreur
        if (m_subObj.getValidationState() != null && m_subObj.getValidationState().equals(ShareValidationState.ERROR)) {
            if (RvUtilFile.isExistingFile(sharedPath)) {
                m_subObj.setValidationState(null, true);
            }
            m_subObj.readCompressedSharedFileInfos();
        }

        // The window closes whether or not the export succeeded. Failures are reported by
        // handleResult first.
        handleResult(shareSuccess);
        closeWindow();
    }

    /**
     * Hide and dispose the dialog window.
     */
    public void closeWindow() {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Creating share subscription object.
     *
     * @param folderShare shared folder
     * @param filenameShare name of the share
     */
    public void createShare(Path folderShare, String filenameShare) {
        RvProject proj = m_groupToShare.getRelatedProject();
        // The subscription path always gets ".msz" appended to the share name.
        m_subObj = SubscriptionObject.create(folderShare.resolve(filenameShare + ".msz"),
                RvSystemDef.SystemGroup.Subscriptions, proj);
        // A share created from a validation starts in the PENDING state.
        if (m_bHasItAlreadyBeenSubmittedToValidation) {
            m_subObj.setValidationState(ShareValidationState.PENDING, true);
        }
        m_subObj.setGroupName(filenameShare);
        m_subObj.setOriginGroupId(m_groupToShare.id());
        // Origin and share-as users come from the global current configuration, not from
        // m_cfgMySurvey.
        m_subObj.setOriginUser(RvConfiguration.getcurrent().get_USER_NAME());
        m_subObj.setSharedAsUser(RvConfiguration.getcurrent().get_USER_NAME());
        m_subObj.setOriginMSLic(m_cfgMySurvey.getLicenseVersionName());
        m_subObj.setOriginMSVersionString(RvSystemDef.get_Version_File_MSZ());
    }

    /**
     * Update share properties
     */
    private void updateShare() {
        m_groupToShare.setDateModified(new Date(), false);
        m_subObj.setOriginGroupId(m_groupToShare.id());
        m_subObj.setComment(textAreaComments.getText());
        m_subObj.setStatePush(ShareState.UP_TO_DATE);
    }

    /**
     * Unshare shareable group
     *
     * @return true if unshared, false otherwise
     */
    public boolean unshare() {
        if (m_subObj != null) {
            return m_subObj.unshare();
        }
        return false;
    }

    /**
     * Check that everything is valid
     *
     * @return true if valid, otherwise false
     */
    private boolean checkValid() {
        // A group with no earlier shared file is always valid. Without a workflow manager, the
        // existing share is removed first and the export goes on.
        if (m_fileNameExistingShare.isEmpty()) {
            return true;
        }
        if (m_manValidationWorkflow == null) {
            this.unshare();
        } else {
            // Editing is refused only when submission is requested and the group's parent is the
            // ValidationProcess system group. The dialog then stays open and m_result is left
            // unchanged.
            if (mMustbeSubmittedToValidated && m_groupToShare.getParent().getSystemGroupId() == RvSystemDef.SystemGroup.ValidationProcess.id()) {
                btnValidate.setEnabled(false);
                String dialogmsg = "La publication a été soumise à validation. Elle ne peut plus être modifiée.";
                String dialogtitle = "Erreur !";
                JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        return true;
    }

    /**
     * Append some informations to ZIP depending on share validation state
     *
     * @return new zip metadatas
     */
    private String appendToZIP() {
        String additionalZipMetaDatas = "";
        if (mMustbeSubmittedToValidated) {
            additionalZipMetaDatas = "VALIDATIONSTATUS::"+ ValidationWorkflowManager.ValidationStatus.Pending;
        }
        // When both flags are true, this value replaces the Pending one. For example, the result
        // is "VALIDATIONSTATUS::Validated", then CR LF, then "GROUPID:: " and the origin id.
        // Related notifications are removed at this point, before the export result is known.
        if (m_bHasItAlreadyBeenSubmittedToValidation) {
            additionalZipMetaDatas = "VALIDATIONSTATUS::"+ ValidationWorkflowManager.ValidationStatus.Validated +
                                     "\r\n" +
                                     "GROUPID:: " + m_subObj.getOriginGroupId();
            MySurveyAppState.getCurrent().getSubscriptionMan().removeAllRelatedNotifications(m_subObj);
        }
        return additionalZipMetaDatas;
    }

    /**
     * Store a successful result and register the subscription, otherwise report the error.
     *
     * @param shareSuccess share export result
     */
    private void handleResult(@NotNull ExportResult shareSuccess) {
        // Only FILEOK counts as success. On any other state m_result keeps its previous value, and
        // the dialog is still closed by the caller.
        if (shareSuccess.getState() == RvDEItemGroup.SharedStatus.FILEOK) {
            m_result = shareSuccess;
            MySurveyAppState.getCurrent().getSubscriptionMan().addObject(m_subObj);
            if (m_bHasItAlreadyBeenSubmittedToValidation) {
                // Validation is recorded only after a successful export of an already submitted
                // share.
                m_manValidationWorkflow.validateShare(m_subObj);
            }
        } else {
            shareSuccess.getNotif().addError(Translation.getString("Erreur lors du partage du groupe."));
            String dialogmsg = Translation.getString("Erreur lors du partage du groupe.");
            String dialogtitle = Translation.getString("Erreur");
            JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Cette méthode est exécutée lors de l'appui sur le bouton 'CANCEL',
     * la touche Échappement ou la fermeture de la fenêtre.
     * Si des options ont été modifiées, un dialogue demande confirmation
     * avant de quitter.
     */
    private void discardAndCloseDialog() {

        // 0 is JOptionPane.OK_OPTION. When no prompt is shown, the result stays 0 and the dialog
        // closes directly. Cancel (2) or closing the prompt (-1) keeps the dialog open.
        int result = JOptionPane.OK_OPTION;

        // Si l'option a déjà été changée. On pose une question à l'utilisateur.
        // guidée pour savoir s'il veut quitter ou non le dialogue.
        // Sinon => Reset et on sort.
        if (someOptionshaveChanged) {
            String confirmDialog = Translation.getString("Dialog_NewShare.ttc.CancelPublication");
            result = JOptionPane.showConfirmDialog(this, confirmDialog, Translation.getString(""), JOptionPane.OK_CANCEL_OPTION);
        }

        // Option à 0 => OK. Paramètres remis à jour => Sortie du dialogue.
        if (result == JOptionPane.OK_OPTION) {
            m_result.setState(RvDEItemGroup.SharedStatus.CANCELED);
            closeWindow();
        }
    }

    /**
     * Bouton supprimer, permet de supprimer le partage lié à la liste de souscription extérieure.
     */
    private RvUtil.Result removePublicationAction() {
        // Demande de confirmation de la suppression.
        String sMain = Translation.getString("Dialog_NewShare.ttc.RemovePublication");
        String sTitle = Translation.getString("Dialog_NewShare.ttc.RemovePublicationTitle");

        int result = JOptionPane.showConfirmDialog(this, sMain, sTitle, JOptionPane.OK_CANCEL_OPTION);

        // Any answer other than OK, including closing the prompt, leaves the share untouched.
        if (result != JOptionPane.OK_OPTION)
            return RvUtil.Result.SKIP;

        // This is false when there is no subscription object, which leads to the warning below.
        boolean success = unshare();

        // Mise à jour des valeurs de la propriété indiquant
        // que le fichier de publication a été supprimé.
        if (success) {
            // On met à jour la valeur stockant le fichier de partage supprimé.
            m_result.setState(RvDEItemGroup.SharedStatus.REMOVED);
            closeWindow();
            return RvUtil.Result.SUCCESS;
        }

        JOptionPane.showMessageDialog(this, "Failed to unshare the group, it was perhaps NOT being shared.",
        		                      "Unshare Failure", JOptionPane.WARNING_MESSAGE);

        return RvUtil.Result.FAIL;
    }

    /**
     * Indique si le groupe courant est sujet à validation.
     *
     * @param grp groupe à vérifier
     * @return true si le groupe a un statut de validation, sinon false
     */
    private static boolean isAValidationStatus(RvDEItemGroup grp) {
        // A group with no shared status is never a validation.
        if ( grp.getSharedStatus() == null )
            return false;

        // Si les valeurs du partage sont dans la plage acceptée
        return ( grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.INPENDING.name())
                || grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.INREFUSED.name())
                || grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.INVALIDATED.name())
                || grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.OUTPENDING.name())
                || grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.OUTREFUSED.name())
                || grp.getSharedStatus().toUpperCase().contains(RvDEItemGroup.SharedStatus.OUTVALIDATED.name()) );
    }

    /** Execute the modal share dialog box.
     * @return the result of the share operation.
     */
    public ExportResult doModal() {
        /** Show dialog */
        setVisible(true);

        return m_result;
    }

    /**
     * The consumer is registered before super.setVisible(true), because that call blocks while
     * this modal dialog is open. Hiding the dialog removes the consumer again, which is why
     * closeWindow hides before it disposes.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            RvAppState.getCurrent().pushConsumer(this);
        } else {
            RvAppState.getCurrent().removeConsumer(this);
        }
        super.setVisible(visible);
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        // Every key event is consumed while this dialog is the registered consumer.
        return true;
    }
}
