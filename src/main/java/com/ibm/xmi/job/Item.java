/*
 * Pairs an element with its index, keeping a String as value and anything else as ref.
 */
package com.ibm.xmi.job;

class Item {
    // fields:
    Object ref;
    String value;
    int index;
    
    // ctors:
    Item () {
        this.index = -1;
    }

    Item (Object val, int pos) {
        if (val instanceof String) this.value = val.toString();
        else this.ref = val;
        this.index = pos;
    }
}
