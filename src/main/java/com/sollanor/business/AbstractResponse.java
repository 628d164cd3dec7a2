package com.sollanor.business;

/**
 * Réponse commune aux appels de l'application web : un code d'erreur (0 si tout va bien) et son libellé.
 */
public abstract class AbstractResponse {

	private int errCode;
	private String errLib;

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrLib() {
		return errLib;
	}

	public void setErrLib(String errLib) {
		this.errLib = errLib;
	}
}
