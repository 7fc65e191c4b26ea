/*
 * Callback through which group list adapters report a tapped operation and row values.
 */
package com.tortarex.memopro;

public interface GroupModification {
    public void onModify(GroupOperationEnum operation, long groupId, String groupName, long groupOrder, long groupFlag);
}
