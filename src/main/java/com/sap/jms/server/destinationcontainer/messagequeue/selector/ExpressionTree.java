/*
 * Node of an expression tree: each node holds a type code and optional subtype, one literal value
 * slot per kind (long, double, string), a sign flag and an ordered list of child nodes. The
 * children are walked with a cursor stored in the node: getFirstChild resets it, getNextChild
 * advances it and hasMoreChilds tells whether another child follows.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

import java.util.Vector;

public class ExpressionTree
{

    byte type;
    byte subType;
    long longValue;
    String stringValue;
    double doubleValue;
    Vector childs = new Vector(2, 2);
    /**
     * This one index serves every walk over this node, so two nested walks over the same node's
     * children would move each other's position.
     */
    int curChild;
    // sign flag for signed operations
    byte sign;

    public Object getObject() {
        // Only literal node types yield a value, boxed by type, e.g. INTEGER gives a Long from
        // longValue; every other type returns null.
        if (type == Instructions.DOUBLE)
            return new Double(doubleValue);
        else if (type == Instructions.INTEGER)
            return new Long(longValue);
        else if (type == Instructions.STRINGLITERAL)
            return stringValue;
        else if (type == Instructions.TRUE)
            return new Boolean(true);
        else if (type == Instructions.FALSE)
            return new Boolean(false);
        return null;
    }

    public ExpressionTree(byte type, byte subType) {
        this.type = type;
        this.subType = subType;
    }

    public ExpressionTree(byte type) {
        this.type = type;
        subType = Instructions.UNKNOWN;
    }

    public void clear() {
        // Replaces the child list; curChild is left as it was, so a new walk starts with
        // getFirstChild.
        childs = new Vector(2, 2);
    }

    public byte getSign() {
        return sign;
    }

    public void setSign(byte sign) {
        this.sign = sign;
    }

    public byte getType() {
        return type;
    }

    public byte getSubType() {
        return subType;
    }
    // get long value at this node of the token tree
    public long getLong() {
        return longValue;
    }

    public double getDouble() {
        return doubleValue;
    }

    public String getString() {
        return stringValue;
    }

    public void setLong(long longValue) {
        this.longValue = longValue;
    }

    public void setDouble(double doubleValue) {
        this.doubleValue = doubleValue;
    }

    public void setString(String stringValue) {
        this.stringValue = stringValue;
    }

    public void setSubType(byte subType) {
        this.subType = subType;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void addChild(ExpressionTree child) {
        childs.add(child);
    }

    public ExpressionTree getFirstChild() {
        // Needs at least one child, since Vector.get throws ArrayIndexOutOfBoundsException on an
        // empty list.
        curChild = 0;
        return (ExpressionTree)childs.get(curChild);
    }

    public ExpressionTree getNextChild() {
        // Pre-increments the cursor, so call it only after getFirstChild and while hasMoreChilds
        // is true; e.g. with two children it returns index 1, and then hasMoreChilds is false.
        return (ExpressionTree)childs.get(++curChild);
    }

    public int numChilds() {
        return childs.size();
    }

    public boolean hasMoreChilds() {
        return childs.size() > curChild + 1;
    }
}
