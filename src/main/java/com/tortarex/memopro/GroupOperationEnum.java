/*
 * Operations a group row can request through GroupModification.onModify.
 */
package com.tortarex.memopro;

enum GroupOperationEnum {
    MOVEUP,
    MOVEDOWN,
    RENAME,
    DELETE,
    MOVETOCATEGORY,
    SHOW_ON_WIDGET
}
