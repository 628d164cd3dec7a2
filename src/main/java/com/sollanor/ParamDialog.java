/*
 * Builds and drives a modal settings window with four tabs that edits the shared
 * MyEasyLocalServiceConfiguration instance. Each call to setVisible(true) copies the current
 * configuration into the widgets before showing them. It clamps numbers into the spinner ranges
 * and fills the reader list from the smart-card terminals it finds. The Save button runs onClose,
 * which checks the chosen port and writes every widget back into the configuration; only if the
 * configuration reports changes does sauveChange commit them and offer a restart. The other
 * buttons act at once through actionPerformed without touching the configuration, and the
 * default-port button only resets the spinner.
 */
package com.sollanor;

import com.sun.jna.Platform;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Fenêtre de settings de My Easy Local Service.
 */
class ParamDialog extends JDialog implements ActionListener {

	/**
	 * Le logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(ParamDialog.class);

	/**
	 * Le port minimal possible.
	 */
	private static final int PORT_MIN = 1;

	/**
	 * Le port maximal possible.
	 */
	private static final int PORT_MAX = 65535;

	/**
	 * Le délai d'attente minimal pour le scan NFC de Sesam-Vitale.
	 */
	private static final int SV_NFC_TIMEOUT_MIN = 30;

	/**
	 * Le délai d'attente maximal pour le scan NFC de Sesam-Vitale.
	 */
	private static final int SV_NFC_TIMEOUT_MAX = 60;

	/**
	 * La case à cocher pour autoriser la fermeture automatique de l'interface du scanner à la fin de la numérisation.
	 */
	private final JCheckBox autocloseScanWindowBox = new JCheckBox("Fermer automatiquement l'interface du scanner à l'issue d'une numérisation");

	/**
	 * La case à cocher indiquant si le poste est infogéré.
	 */
	private final JCheckBox posteInfogereBox = new JCheckBox("Poste infogéré");

	/**
	 * Le champ de saisie du logiciel d'assistance.
	 */
	private final JTextField assistanceText = new JTextField();

	/**
	 * La case à cocher pour autoriser l'utilisation du lecteur SESAM-Vitale connecté.
	 */
	private final JCheckBox svLecteurConnectedBox = new JCheckBox("Poste équipé d'un lecteur de carte CPS et Vitale");

	/**
	 * La liste déroulant des terminaux de lecture NFC pouvant être utilisés pour lire l'appli. Vitale.
	 * Le premier élément est toujours Aucun
	 */
	private final JComboBox<String> svNfcTerminalsCombo = new JComboBox<>();

	/**
	 * Le délai d'attente de lecture NFC (entre 30 et 60).
	 */
	private final JSpinner svNfcTimeoutSpinner = new JSpinner(new SpinnerNumberModel(SV_NFC_TIMEOUT_MIN, SV_NFC_TIMEOUT_MIN, SV_NFC_TIMEOUT_MAX, 1));

	/**
	 * Le champ de saisi du port du serveur.
	 */
	private final JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(MyEasyLocalServiceConfiguration.DEFAULT_PORT, PORT_MIN, PORT_MAX, 1));

	/**
	 * Le bouton pour remettre le port par défaut.
	 */
	private final JButton defaultPortButton = new JButton("Défaut");

	/**
	 * Le bouton de pour activer le démarrage automatique.
	 */
	private final JButton enableAutoStartButton = new JButton("Activer");

	/**
	 * Le bouton de pour afficher les logs.
	 */
	private final JButton showLogsButton = new JButton("Afficher");

	/**
	 * Le bouton pour désactiver l'UAC.
	 */
	private final JButton disableUacButton = new JButton("Désactiver");

	/**
	 * Le bouton d'enregistrement des paramètres saisis.
	 */
	private final JButton validateButton = new JButton("Enregistrer");

	/**
	 * Construction de la fenêtre de paramètres.
	 *
	 * @param parent    Son composant parent
	 * @param version   La version du logiciel
	 * @param iconImage une icon optionelle
	 */
	public ParamDialog( Frame parent, String version, Image iconImage ) {
		// Modal dialog: once setVisible(true) reaches super.setVisible, the caller blocks until
		// dispose is called, so every widget must already hold the configuration values by then.
		super( parent, true );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		setTitle( "Paramétrage de " + MyEasyLocalService.APPLICATION_NAME + " © Example Corp" );
		if ( iconImage != null ) {
			setIconImage( iconImage );
		}
		final JTabbedPane tabbedPane = new JTabbedPane();

		final JPanel generalPanel = new JPanel();
		generalPanel.setLayout( new FlowLayout() );
		final JPanel parametragePanel = new JPanel();
		parametragePanel.setLayout( new FlowLayout() );
		final JPanel svPanel = new JPanel();
		final JPanel advancedPanel = new JPanel();

		// Le centre
		final JPanel contentPane = ( JPanel ) getContentPane();
		contentPane.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
		// The vertical BoxLayout stacks the tab pane above the Save button, since both are added
		// below to the content pane in that order.
		contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.Y_AXIS ) );

		tabbedPane.add( "Général", generalPanel );
		generalPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
		tabbedPane.add( "Paramétrage", parametragePanel );
		parametragePanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
		tabbedPane.add( "SESAM-Vitale", svPanel );
		svPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
		tabbedPane.add( "Avancé", advancedPanel );
		advancedPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
		add( tabbedPane );

		generalPanel.add( new JLabel( MyEasyLocalService.APPLICATION_NAME + " version " + version ) );

		// Each populate method replaces the panel's layout with its own GridBagLayout, so of the
		// FlowLayouts set above only the one on the general tab stays in effect.
		populateParametragePanel( parametragePanel );
		populateSvPanel( svPanel );
		populateAdvancedPanel( advancedPanel );

		this.add( validateButton );
		validateButton.addActionListener( this );

		// Packing comes after all tabs are filled, so the fixed, non-resizable size fits the
		// largest tab; the null location centres the window on the screen.
		pack();
		setResizable( false );
		setLocationRelativeTo( null );
	}

	/**
	 * Ajoute les champs dans le panel de paramétrage.
	 *
	 * @param parametragePanel le panel de paramétrage
	 */
	private void populateParametragePanel( JPanel parametragePanel ) {
		parametragePanel.setLayout( new GridBagLayout() );
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.gridheight = 1;
		// The 15-pixel bottom inset spaces the two check boxes apart from the rows below; from the
		// label onward it drops to 2.
		c.insets = new Insets( 2, 2, 15, 2 );
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.NONE;
		parametragePanel.add( autocloseScanWindowBox, c );
		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		parametragePanel.add( posteInfogereBox, c );
		c.gridy++;
		c.gridx = 1;
		c.insets = new Insets( 2, 2, 2, 2 );
		parametragePanel.add( new JLabel( "Logiciel d'Assistance :" ), c );
		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		parametragePanel.add( assistanceText, c );

		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		c.weighty = 1;
		// The glue row has weighty 1 while every other row has 0, so it takes all extra height
		// and, with the NORTH anchor, keeps the fields packed at the top.
		parametragePanel.add( Box.createVerticalGlue(), c );

		// These two check boxes are shown only on Windows, yet onClose still writes their state,
		// so elsewhere they save whatever setVisible loaded into them.
		autocloseScanWindowBox.setVisible( Platform.isWindows() );
		posteInfogereBox.setVisible( Platform.isWindows() );

	}

	/**
	 * Ajoute les champs dans le panel Sesam Vitale.
	 *
	 * @param svPanel le panel Sesam-Vitale
	 */
	private void populateSvPanel( JPanel svPanel ) {
		svPanel.setLayout( new GridBagLayout() );
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.gridheight = 1;
		c.insets = new Insets( 2, 2, 15, 2 );
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.NONE;
		svPanel.add( svLecteurConnectedBox, c );

		c.gridy++;
		c.gridx = 1;
		c.insets = new Insets( 2, 2, 2, 2 );
		svPanel.add( new JLabel( "Application Carte Vitale (ApCV) sur smartphone" ), c );

		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		svPanel.add( new JLabel( "Lecteur NFC pour l'appli carte Vitale" ), c );
		c.gridx = 2;
		// In this row and the next, column 1 holds the label and column 2 the editor.
		svPanel.add( svNfcTerminalsCombo, c );
		c.gridy++;
		c.gridx = 1;
		svPanel.add( new JLabel( "Délai d'attente de présentation du smartphone" ), c );
		c.gridx = 2;
		svPanel.add( svNfcTimeoutSpinner, c );


		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		c.weighty = 1;
		svPanel.add( Box.createVerticalGlue(), c );

	}

	/**
	 * Ajoute les champs dans le panel Avancé.
	 *
	 * @param advancedPanel le panel avancé
	 */
	private void populateAdvancedPanel( JPanel advancedPanel ) {
		advancedPanel.setLayout( new GridBagLayout() );
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1;
		c.weighty = 0;
		c.gridheight = 1;
		c.insets = new Insets( 2, 2, 2, 2 );
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 2;
		// The port label and spinner share one FlowLayout sub-panel spanning columns 1 and 2,
		// which leaves column 3 for the default button.
		final JPanel p = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
		p.add( new JLabel( "Port" ) );
		p.add( portSpinner );
		advancedPanel.add( p, c );
		c.gridx = 3;
		c.gridwidth = 1;
		// The text shows the same constant that actionPerformed puts back into the spinner, so
		// label and effect stay in step.
		defaultPortButton.setText( "Défaut (" + MyEasyLocalServiceConfiguration.DEFAULT_PORT + ")" );
		advancedPanel.add( defaultPortButton, c );
		defaultPortButton.addActionListener( this );

		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.NONE;
		advancedPanel.add( new JLabel( "Le port doit être compris entre " + PORT_MIN + " et " + PORT_MAX + " inclus" ), c );
		c.fill = GridBagConstraints.HORIZONTAL;

		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		final JLabel demarrageAuto = new JLabel( "Activer le démarrage automatique" );
		advancedPanel.add( demarrageAuto, c );
		// Moves past the two-column label: 1 + 2 puts the button in column 3, under the
		// default-port button; the same step is repeated for the next two rows.
		c.gridx += c.gridwidth;
		c.gridwidth = 1;
		advancedPanel.add( enableAutoStartButton, c );
		enableAutoStartButton.addActionListener( this );

		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		advancedPanel.add( new JLabel( "Afficher les fichiers journaux (logs)" ), c );
		c.gridx += c.gridwidth;
		c.gridwidth = 1;
		advancedPanel.add( showLogsButton, c );
		showLogsButton.addActionListener( this );

		c.gridy++;
		c.gridx = 1;
		c.gridwidth = 2;
		final JLabel messageUAC = new JLabel( "Désactiver le message UAC" );
		advancedPanel.add( messageUAC, c );
		c.gridx += c.gridwidth;
		c.gridwidth = 1;
		advancedPanel.add( disableUacButton, c );
		disableUacButton.addActionListener( this );

		// Only the auto-start and UAC rows are tied to Windows; the port and log rows are shown on
		// every platform.
		demarrageAuto.setVisible( Platform.isWindows() );
		enableAutoStartButton.setVisible( Platform.isWindows() );
		messageUAC.setVisible( Platform.isWindows() );
		disableUacButton.setVisible( Platform.isWindows() );

	}

	/**
	 * Traitement des événements des boutons du dialogue.
	 *
	 * @param event un événement
	 */
	@Override
	public void actionPerformed( ActionEvent event ) {
		// Buttons are told apart by reference identity against the fields; a source that matches
		// none of them is ignored.
		final Object source = event.getSource();
		if ( source == validateButton ) {
			onClose();
		}
		else if ( source == defaultPortButton ) {
			// Only the spinner changes here; nothing is stored until Save runs onClose.
			portSpinner.setValue( MyEasyLocalServiceConfiguration.DEFAULT_PORT );
		}
		else if ( source == enableAutoStartButton ) {
			// Runs only on Windows, where the button is visible; the confirmation appears after
			// the call returns.
			if ( Platform.isWindows() ) {
				MyEasyLocalService.doAutomaticStart();
				JOptionPane.showMessageDialog( this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Activation du démarrage automatique", JOptionPane.INFORMATION_MESSAGE );
			}
		}
		else if ( source == disableUacButton ) {
			MyEasyLocalService.doHideUacMessage();
			JOptionPane.showMessageDialog( this, "Ajout dans le registre effectué, pensez à redémarrer l'ordinateur", "Désactivation du contrôle du compte utilitateur (UAC)", JOptionPane.INFORMATION_MESSAGE );
		}
		else if ( source == showLogsButton ) {
			ouvreDossierLogs();
		}

	}

	/**
	 * Ouvre le dossier des logs.
	 */
	private void ouvreDossierLogs() {
		// The folder opened is the configuration directory returned by the configuration class.
		final String path = MyEasyLocalServiceConfiguration.getConfigDir();
		String cmd = "";
		if ( Platform.isMac() ) {
			cmd = "open ";
		}
		else if ( Platform.isWindows() ) {
			cmd = "explorer ";
		}
		else if ( Platform.isLinux() ) {
			cmd = "xdg-open ";
		}
		// On a platform that matches none of the three checks, cmd stays empty and the click does
		// nothing, with no message.
		if ( !cmd.isEmpty() ) {
			// trim drops the trailing space kept in cmd for the messages before it is used as the
			// program name.
			try {
				// Le chemin est passé comme argument séparé pour supporter les espaces
				Runtime.getRuntime().exec( new String[] { cmd.trim(), path } );
			}
			catch ( IOException e ) {
				// The error is both logged and shown to the user, with the command text as built,
				// trailing space included.
				LOGGER.error( "Erreur lors du lancement de la commande d'accès aux logs (" + cmd + ")", e );
				JOptionPane.showMessageDialog( this, "Erreur lors du lancement de la commande " + cmd + ": " + e.getLocalizedMessage() );
			}
		}
	}

	/**
	 * Ferme le dialogue et applique les modifications.
	 */
	private void onClose() {
		final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
		// Reads the number through the model so it comes back as a plain int; the model keeps it
		// within 1 to 65535.
		final int newPort = (( SpinnerNumberModel ) portSpinner.getModel()).getNumber().intValue();
		boolean portChanged = false;
		// The port is probed only when it differs from the saved one, so saving while the service
		// holds its own port does not trigger the warning.
		if ( newPort != configuration.getPort() ) {
			// Binding a ServerSocket tests whether the port can be used, and try-with-resources
			// releases it at once; binding throws IOException when the port is taken or not
			// permitted.
			try ( ServerSocket ignored = new ServerSocket( newPort ) ) {
				// newPort isn't opened
				configuration.setPort( newPort );
				portChanged = true;
			}
			catch ( IOException ioe ) {
				// Demande à l'utilisateur de tout de même enregistrer le nouveau port.
				if ( JOptionPane.showConfirmDialog(
						this,
						"Le port " + newPort + " semble être déjà en cours d'utilisation ou vous ne disposez pas des droits pour l'utiliser.\n" +
						"Souhaitez-vous tout de même enregistrer cette modification ?",
						"Port " + newPort + " déjà utilisé",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE ) == JOptionPane.YES_OPTION ) {
					// Logged before setPort so that getPort still gives the old value in the
					// message; if the user answers no, the old port stays and portChanged remains
					// false.
					LOGGER.warn( "Forçage du port de " + configuration.getPort() + " à " + newPort + " alors que celui-ci est déjà utilisé", ioe );
					configuration.setPort( newPort );
					portChanged = true;
				}
			}
		}

		// These writes run whatever happened with the port, so other edits are kept even when a
		// busy port was refused.
		configuration.setAutoCloseScanWindow( autocloseScanWindowBox.isSelected() );
		configuration.setInfogerance( posteInfogereBox.isSelected() );
		configuration.setAssistance( assistanceText.getText() );

		configuration.setSvLecteurConnected( svLecteurConnectedBox.isSelected() );
		// Index 0 is the placeholder and -1 means no selection, and both store null; otherwise the
		// shown name is stored. For example, index 1 holds the saved or first detected reader.
		configuration.setSvNfcReader(svNfcTerminalsCombo.getSelectedIndex() <= 0 ? null : svNfcTerminalsCombo.getSelectedItem().toString());
		configuration.setSvNfcTimeout( ((SpinnerNumberModel)svNfcTimeoutSpinner.getModel()).getNumber().intValue() );

		// Only a reported change leads to a commit; otherwise the dialog simply closes.
		if ( configuration.hasChanged() ) {
			sauveChange( configuration, portChanged );
		}
		else {
			dispose();
		}
	}

	/**
	 * Sauve la configuration modifiée.
	 *
	 * @param configuration la configuration modifiée
	 * @param portChanged   si le port a été modifié
	 */
	private void sauveChange( MyEasyLocalServiceConfiguration configuration, boolean portChanged ) {
		final boolean svLecteurConnectedChanged = ( svLecteurConnectedBox.isSelected() != Boolean.TRUE.equals(configuration.isSvLecteurConnected()) );
		final boolean posteInfogereChanged = ( posteInfogereBox.isSelected() != Boolean.TRUE.equals(configuration.isInfogerance()) );
		// The old text is captured before commit so the log line shows the configuration before
		// and after.
		try {
			final String oldConfig = configuration.toString();
			// If commit throws IOException, dispose is skipped and the dialog stays open with the
			// user's values, so Save can be pressed again.
			configuration.commit();
			LOGGER.info( "Configuration mise à jour : " + oldConfig + " -> " + configuration );

			// Title and message depend on which flags are set: a port change alone keeps the
			// defaults below, a check-box change alone uses the second pair, and both together use
			// the third.
			if ( portChanged || svLecteurConnectedChanged || posteInfogereChanged ) {
				String titre = "Le port d'écoute a été modifié";
				String message = "Le port d'écoute a été modifié, souhaitez-vous redémarrer " + MyEasyLocalService.APPLICATION_NAME + " pour le prendre en compte ?";
				if ( ( svLecteurConnectedChanged || posteInfogereChanged) && !portChanged ) {
					titre = "Sesam Vitale";
					message = "La configuration a été modifiée, souhaitez-vous redémarrer " + MyEasyLocalService.APPLICATION_NAME + " pour prendre en compte les changements ?";
				}
				if ( ( svLecteurConnectedChanged || posteInfogereChanged) && portChanged ) {
					titre = "Le port d'écoute et la configuration ont été modifiés";
					message = "Souhaitez-vous redémarrer " + MyEasyLocalService.APPLICATION_NAME + " pour prendre en compte les changements ?";
				}
				if ( JOptionPane.showConfirmDialog( this, message, titre, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE ) == JOptionPane.YES_OPTION ) {
					// Restarts through the service wrapper's WrapperManager; answering no keeps
					// the service running, and the new values wait for its next start.
					WrapperManager.restart();
				}
			}
			dispose();
		}
		catch ( IOException ioe ) {
			LOGGER.error( "Erreur lors de l'enregistrement de la configuration", ioe );
			JOptionPane.showMessageDialog( this, "Une erreur est survenue lors de la sauvegarde des paramétrages : " + ioe.getMessage(), "Impossible d'enregistrer la configuration", JOptionPane.ERROR_MESSAGE );
		}
	}

	/**
	 * Afficher la fenetre.
	 *
	 * @param b si la fenetre doit être visible ou non.
	 */
	@Override
	public void setVisible( boolean b ) {
		// Loading happens on each show rather than in the constructor, so reopening the dialog
		// drops unsaved edits and reflects the latest stored configuration.
		if ( b ) { // initialise les composants avant affichage
			final MyEasyLocalServiceConfiguration configuration = MyEasyLocalServiceConfiguration.getInstance();
			// Clamps into the spinner range so an out-of-range stored value cannot be rejected by
			// the model: 70000 becomes 65535 and 0 becomes 1.
			portSpinner.setValue( Math.min( Math.max( configuration.getPort(), PORT_MIN ), PORT_MAX ) );
			autocloseScanWindowBox.setSelected( configuration.isAutoCloseScanWindow() );
			posteInfogereBox.setSelected( configuration.isInfogerance() );
			assistanceText.setText( configuration.getAssistance() );
			svLecteurConnectedBox.setSelected( Boolean.TRUE.equals(configuration.isSvLecteurConnected()) );
			// The list is rebuilt on each show: the placeholder first, then the saved reader even
			// if it is not plugged in, then the other detected terminals.
			svNfcTerminalsCombo.removeAllItems();
			svNfcTerminalsCombo.addItem("– Aucun –");
			if ( ! StringUtils.isEmpty(configuration.getSvNfcReader()) )  {
				svNfcTerminalsCombo.addItem( configuration.getSvNfcReader() );
			}
			try {
				final TerminalFactory factory = TerminalFactory.getDefault();
				List<CardTerminal> terminals = factory.terminals().list();
				for ( CardTerminal term : terminals ) {
					// Skips the saved name so that a connected saved reader is not listed twice.
					if ( ! term.getName().equals(configuration.getSvNfcReader())  ) {
						svNfcTerminalsCombo.addItem( term.getName() );
					}
				}
			}
			catch ( CardException ce ) {
				// A listing failure is only logged, and the list then holds just the placeholder
				// and any saved reader.
				LOGGER.error( "Impossible de lister les lecteurs NFC présents sur la machine", ce );
			}
			// Selecting by name finds the entry added at index 1 when a reader is saved.
			if ( StringUtils.isEmpty(configuration.getSvNfcReader()) )  {
				svNfcTerminalsCombo.setSelectedIndex( 0 );
			}
			else {
				svNfcTerminalsCombo.setSelectedItem(configuration.getSvNfcReader());
			}
			// Same clamp for the timeout: 10 becomes 30 and 90 becomes 60.
			svNfcTimeoutSpinner.setValue( Math.min( Math.max( configuration.getSvNfcTimeout(), SV_NFC_TIMEOUT_MIN ), SV_NFC_TIMEOUT_MAX ) );
		}
		// Called last because, for this modal dialog, it blocks until the dialog is disposed.
		super.setVisible( b );
	}

	/**
	 * Opens the dialog on its own, with no parent frame or icon, using the system look and feel.
	 */
	public static void main( String[] args ) {
		try {
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch ( Exception e ) {
			// A look-and-feel failure is only logged, and the dialog still opens with the default
			// Swing look.
			LOGGER.error( "Exception : ", e );
		}

		final ParamDialog paramDialog = new ParamDialog( null, "1.35.8", null );
		paramDialog.setVisible( true );
	}

}
