/*
 * Describes a selection by name, with its columns, actions and indexes. The action getters filter
 * the actions list the same way EMMEntity does, by case-sensitive INIT, DELTA or SYNC type, and
 * keep the original order in a new list.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

public class EMMSelection extends BaseObject {

    private static final long serialVersionUID = 1L;
    private String name;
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

    /**
     * Throws NullPointerException if actions was never set, because the list size is read without
     * a check; an empty list gives an empty result.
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
     * An action with a null type is skipped, because the constant is the receiver of equals.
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
