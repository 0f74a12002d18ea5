/*
 * Exception that carries the certificate's subject key identifier text alongside its message.
 */
package ru.ralvivan.exception;

/**
 * Ключ не соответствует сертификату
 */
public class CertificateNotEqualException extends Exception {

	private final String subjectIdentifier; // идентификатор ключа субъекта сертификата

	public CertificateNotEqualException(String message, String subjectIdentifier) {
		super(message);
		this.subjectIdentifier = subjectIdentifier;
	}

	public String getSubjectIdentifier() {
		return subjectIdentifier;
	}
}
