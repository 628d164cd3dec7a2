package com.sollanor.business;

/**
 * Réponse des demandes de démarrage et de mise à jour d'AreaFse.
 */
public class AssistanceResponse extends AbstractResponse {
}
