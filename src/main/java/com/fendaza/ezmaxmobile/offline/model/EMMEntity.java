/*
 * Describes a synchronised entity by name, with its columns, actions, indexes and an attachments
 * flag, all set through plain setters. Each action getter filters the actions list by exact,
 * case-sensitive type (INIT, DELTA or SYNC) and returns a new list in the original order. An
 * action with any other type, or with a null type, appears in none of the three lists.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

public class EMMEntity extends BaseObject {

    private static final long serialVersionUID = 1L;
    private String name;
    private boolean attachmentsEnabled;
    private List<EMMColumn> columns;
    private List<EMMAction> actions;
    private List<EMMIndex> indexes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<EMMColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<EMMColumn> columns) {
        this.columns = columns;
    }

    public List<EMMAction> getActions() {
        return actions;
    }

    public void setActions(List<EMMAction> actions) {
        this.actions = actions;
    }

    public List<EMMIndex> getIndexes() {
        return indexes;
    }

    public void setIndexes(List<EMMIndex> indexes) {
        this.indexes = indexes;
    }

    public boolean isAttachmentsEnabled() {
        return attachmentsEnabled;
    }

    public void setAttachmentsEnabled(boolean attachmentsEnabled) {
        this.attachmentsEnabled = attachmentsEnabled;
    }
    /**
     * setActions must have been called with a non-null list, because size() is read on it
     * directly. The result is a new list, so adding to it does not change the entity.
     */
    public List<EMMAction> getInitActions() {
        List<EMMAction> initActions = new ArrayList<>();
        int length = this.actions.size();
        for (int idx = 0; idx < length; idx++) {
            EMMAction action = actions.get(idx);
            if ("INIT".equals(action.getType())) {
                initActions.add(action);
            }
        }
        return initActions;
    }
    public List<EMMAction> getDeltaActions() {
        List<EMMAction> deltaActions = new ArrayList<>();
        int length = this.actions.size();
        for (int idx = 0; idx < length; idx++) {
            EMMAction action = actions.get(idx);
            if ("DELTA".equals(action.getType())) {
                deltaActions.add(action);
            }
        }
        return deltaActions;
    }
    /**
     * Matches "SYNC" exactly, so an action typed "sync" in lower case is not returned.
     */
    public List<EMMAction> getSyncActions() {
        List<EMMAction> syncActions = new ArrayList<>();
        int length = this.actions.size();
        for (int idx = 0; idx < length; idx++) {
            EMMAction action = actions.get(idx);
            if ("SYNC".equals(action.getType())) {
                syncActions.add(action);
            }
        }
        return syncActions;
    }
}
