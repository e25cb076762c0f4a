/*
 * Struts actions under /txntrack that let a user list, search, view and manage offline
 * transactions through the injected TransactionService. Each call works on a fresh prototype
 * instance, and transaction, transactions and includeAll are bound from the request or set for the
 * JSP pages. The actions that change a transaction (status change, delete, reprocess, edit and
 * reprocess) report service failures only as a message. They then redirect to the transaction's
 * view page or, for delete, to the list.
 */
package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.offline.EMMOfflineConstants;
import com.fendaza.ezmaxmobile.offline.model.Transaction;
import com.fendaza.ezmaxmobile.offline.service.TransactionService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Namespace("/txntrack")
@ResultPath("/")
public class BaseTxnTrackingAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(BaseTxnTrackingAction.class);
	
    @Autowired
    private TransactionService transactionService;
	
	/**
	 * Status choices RECEIVED, PROCESSED and ERROR, filled by the constructor so every instance
	 * starts with the same three.
	 */
	private List<String> transactionStatusList = new ArrayList<String>();

	private Transaction transaction;
	private List<Transaction> transactions;
	/**
	 * Request flag passed to both list and search; it stays false when the parameter is absent.
	 */
	private boolean includeAll;
	
	public BaseTxnTrackingAction() {
		transactionStatusList.add(EMMOfflineConstants.RECEIVED);
		transactionStatusList.add(EMMOfflineConstants.PROCESSED);
		transactionStatusList.add(EMMOfflineConstants.ERROR);
	}

	/**
	 * Lists the user's transactions (every user's for an administrator), only the failed ones unless
	 * includeAll, matching the quick search on entity id or name.
	 */
	@Action(value = "list", results = { @Result(name = SUCCESS, location = "list.jsp"),
			@Result(name = ERROR, location = "list.jsp") })
	public String list() {
		try {
			// user, search and pagination come from BaseAction; on failure the list page is shown
			// with the message and with transactions left null.
			transactions = transactionService.listByUser(user, search, pagination, includeAll);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * Lists the transactions matching the entity name, user and status of the criteria.
	 */
	@Action(value = "search", results = { @Result(name = SUCCESS, location = "list.jsp"),
			@Result(name = ERROR, location = "list.jsp") })
	public String searchTxn() {
		try {
			// The bound transaction serves as the search criteria, with the same includeAll filter
			// as the list.
			transactions = transactionService.search(user, transaction, pagination, includeAll);
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	@Action(value = "view", results = { @Result(name = SUCCESS, location = "view.jsp"),
			@Result(name = ERROR, location = "list.action?ts=0", type = "redirect") })
	public String view() {
		try {
			// A null result and a thrown error both redirect to the list with a message; id comes
			// from BaseAction.
			transaction = transactionService.findById(id);
			if (transaction == null) {
				setMessage(new EZMessage("No Record Found", "a"));
				return ERROR;
			}
			return SUCCESS;
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
			return ERROR;
		}
	}

	/**
	 * The redirect target is built from transaction.transactionId, so the submitted form has to
	 * carry that id for the user to land back on the same record.
	 */
	@Action(value = "changetxnstatus", results = { @Result(name = SUCCESS, location = "view.action?id=${transaction.transactionId}", type = "redirect") })
	public String changeTxnStatus() {
		try {
			transactionService.changeStatus(transaction);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
		return SUCCESS;
	}

	/**
	 * Marks the transaction DELETED (it stays in the table).
	 */
	@Action(value = "delete", results = { @Result(name = SUCCESS, location = "list.action?ts=0", type = "redirect") })
	public String deleteTxn() {
		try {
			transactionService.delete(transaction);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
		return SUCCESS;
	}

	@Action(value = "reprocess", results = { @Result(name = SUCCESS, location = "view.action?id=${transaction.transactionId}", type = "redirect") })
	public String reprocess() {
		try {
			// The current user is passed along with the transaction; as with the other changes, a
			// failure only sets the message before the redirect.
			transactionService.reprocess(transaction, user);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
		return SUCCESS;
	}

	/**
	 * Runs the transaction again with the edited request, which is kept only when it succeeds.
	 */
	@Action(value = "editreprocess", results = { @Result(name = SUCCESS, location = "view.action?id=${transaction.transactionId}", type = "redirect") })
	public String editAndReprocess() {
		try {
			transactionService.editAndReprocess(transaction, user);
		} catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(), "a"));
		}
		return SUCCESS;
	}

	@Override
	public TransactionService getTransactionService() {
		return transactionService;
	}

	@Override
	public void setTransactionService(TransactionService transactionService) {
		this.transactionService = transactionService;
	}

	public List<String> getTransactionStatusList() {
		return transactionStatusList;
	}

	public void setTransactionStatusList(List<String> transactionStatusList) {
		this.transactionStatusList = transactionStatusList;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public List<Transaction> getTransactions() {
		return transactions;
	}

	public boolean isIncludeAll() {
		return includeAll;
	}

	public void setIncludeAll(boolean includeAll) {
		this.includeAll = includeAll;
	}
	
}
