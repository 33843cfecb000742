package com.obnomex.mobile.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents the server side payment response transaction
 * 
 *
 */
public class PaymentResponse implements Serializable {
	
	private static final long serialVersionUID = -4769702745244325785L;

	protected int statusCode;
	
	protected List<PaymentTransactionResponse> transactions;
	
	/**
	 * @return true if the transaction was successful 
	 */
	public boolean isSuccessful() {
		// Zero is the only success code. PaymentsService sets -1 when the server reply is rejected
		// and -2 when the call fails.
		return statusCode == 0;
	}
	
	/**
	 * @return the payment transactions included in this response 
	 */
	public List<PaymentTransactionResponse> getTransactions() {
		// May return null if no transaction was ever set or added.
		return transactions;
	}
	
	/**
	 * Sets a list of payment transactions included in this response
	 */
	public void setTransactions(List<PaymentTransactionResponse> transactions) {
		this.transactions = transactions;
	}
	
	/**
	 * Adds a new transaction (PaymentTransactionResponse)
	 * 
	 * @param tr transaction to be added
	 */
	public void addTransaction(PaymentTransactionResponse tr) {
		// The list is created lazily, so it stays null until the first transaction is set or
		// added.
		if (this.transactions == null) {
			this.transactions = new ArrayList<PaymentTransactionResponse>();
		}
		this.transactions.add(tr);
	}
	
	/**
	 * Find a transaction by orderId
	 * 
	 * @param orderId order id that we are looking for
	 * @return transaction with given orderId
	 */
	public PaymentTransactionResponse findByOrderId(String orderId) {
		// Returns the first match, so duplicate order ids hide later entries. Entries without an
		// order id are skipped, and a null orderId never matches.
		if (this.transactions != null) {
			for (PaymentTransactionResponse ptr : this.transactions) {
				String ptrOrderId = ptr.getOrderId();
				if ((ptrOrderId != null) && (ptrOrderId.equals(orderId))) {
					return ptr;
				}
			}
		}
		return null;
	}
	
	/**
	 * @return status code for the PaymentTransaction response
	 */
	public int getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Sets the status code for the PaymentTransaction response
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
