package com.sollanor;

import com.sollanor.areafse.AreaFse;
import com.sollanor.business.AbstractResponse;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

import org.apache.log4j.Logger;

/**
 * Icône de MyEasyLocalService dans la zone de notification, avec son menu.
 */
public class MyTrayIcon {

	private static final Logger logger = Logger.getLogger(MyTrayIcon.class);

	private static final String TOOLTIP = MyEasyLocalService.APPLICATION_NAME;

	private final TrayIcon trayIcon;

	/**
	 * Fenêtre parente des messages d'AreaFse, créée à la première demande.
	 */
	private JDialog areaFseDialog;

	/**
	 * Ajoute l'icône et son menu à la zone de notification.
	 *
	 * @param version la version affichée dans les paramètres
	 * @throws AWTException si la zone de notification refuse l'icône
	 */
	public MyTrayIcon(String version) throws AWTException {
		// Image vierge en attendant l'image définitive
		final Image image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		final PopupMenu menu = new PopupMenu();

		final MenuItem parametres = new MenuItem("Paramètres");
		parametres.addActionListener(e -> new ParamDialog(null, version, image).setVisible(true));
		menu.add(parametres);

		final MenuItem areaFse = new MenuItem("Démarrer AreaFse");
		// Hors du thread graphique : le démarrage attend AreaFse et affiche ses propres messages
		areaFse.addActionListener(e -> new Thread(this::demarreAreaFse, "AreaFse").start());
		menu.add(areaFse);

		trayIcon = new TrayIcon(image, TOOLTIP, menu);
		trayIcon.setImageAutoSize(true);
		SystemTray.getSystemTray().add(trayIcon);
	}

	private void demarreAreaFse() {
		try {
			final AreaFse areaFse = new AreaFse(this);
			final AbstractResponse result = areaFse.onStartAreaFse(false, false);
			logger.info("Démarrage d'AreaFse depuis le menu : " + result.getErrCode() + " " + result.getErrLib());
			// 1 : l'utilisateur a accepté l'installation
			if (result.getErrCode() == 1) {
				areaFse.areaFseFirtInstallation();
			}
		} finally {
			areaFseDialogClose();
		}
	}

	/**
	 * Affiche la fenêtre AreaFse (non modale) avec ce titre et cette icône.
	 */
	public void areaFseDialogAffiche(String titre, ImageIcon icon) {
		final JDialog dialog = getAreaFseDialog();
		dialog.setTitle(titre);
		if (icon != null) {
			dialog.setIconImage(icon.getImage());
		}
		dialog.setVisible(true);
	}

	public void areaFseDialogClose() {
		getAreaFseDialog().dispose();
	}

	public JDialog getAreaFseDialog() {
		if (areaFseDialog == null) {
			areaFseDialog = new JDialog((Frame) null, false);
			areaFseDialog.setSize(350, 60);
			areaFseDialog.setLocationRelativeTo(null);
		}
		return areaFseDialog;
	}

	/**
	 * Remet le texte par défaut de l'info-bulle.
	 */
	public void resetTooltip() {
		trayIcon.setToolTip(TOOLTIP);
	}
}
