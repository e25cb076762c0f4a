/*
 * Declares operations on stored offline transactions for a user: reporting errors, listing and
 * searching with pagination, looking one up by id, changing its status, deleting it, and
 * reprocessing it either as stored or after editing.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.pagination.Pagination;
import com.fendaza.ezmaxmobile.offline.model.Transaction;
import com.fendaza.ezmaxmobile.user.model.User;

import java.util.List;

import net.sf.json.JSONArray;

public interface TransactionService{

	public abstract JSONArray getTransactionErrorsByUser(User user) throws BaseMaximoException;

	/**
	 * The search text filters the list, and includeAll is passed on to the implementation together
	 * with the pagination.
	 */
	public abstract List<Transaction> listByUser(User user, String search, Pagination pagination, boolean includeAll) throws BaseMaximoException;
	
	public abstract Transaction findById(long id) throws BaseMaximoException;
	
	/**
	 * Uses a Transaction object as the criteria instead of free text.
	 */
	public abstract List<Transaction> search(User user, Transaction criteria, Pagination pagination, boolean includeAll) throws BaseMaximoException;

	public abstract void changeStatus(Transaction transaction) throws BaseMaximoException;
	
	public abstract void delete(Transaction transaction) throws BaseMaximoException;
	
	public abstract void reprocess(Transaction transaction, User user) throws BaseMaximoException;
	
	public abstract void editAndReprocess(Transaction transaction, User user) throws BaseMaximoException;	
}
