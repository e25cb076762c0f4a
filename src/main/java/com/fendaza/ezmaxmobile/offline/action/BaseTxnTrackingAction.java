package com.fendaza.ezmaxmobile.offline.action;

import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.offline.EMMOfflineConstants;
import com.fendaza.ezmaxmobile.offline.service.TransactionService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.ResultPath;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance and its own status list.
 */
@Component
@Scope("prototype")
@Namespace("/txntrack")
@ResultPath("/")
public class BaseTxnTrackingAction extends BaseAction {

	private static final long serialVersionUID = 1L;
	private static Log log = LogFactory.getLog(BaseOfflineSyncAction.class);
	
    @Autowired
    private TransactionService transactionService;
	
	private List<String> transactionStatusList = new ArrayList<String>();
	
	/**
	 * Transaction statuses in the fixed order RECEIVED, PROCESSED, ERROR; PROCESSED is the value
	 * the attachment upload writes once a file is handled. The setter replaces the whole list.
	 */
	public BaseTxnTrackingAction() {
		transactionStatusList.add(EMMOfflineConstants.RECEIVED);
		transactionStatusList.add(EMMOfflineConstants.PROCESSED);
		transactionStatusList.add(EMMOfflineConstants.ERROR);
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
	
}
