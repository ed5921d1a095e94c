package com.sap.jms.server.destinationcontainer.messagequeue.selector;

/**
 * Byte codes shared by the tokenizer and the tree. Each code is also the index of its name in TOKEN_NAMES,
 * e.g. LBRACKET 0x1F = 31 gives TOKEN_NAMES[31] = "(". A new or changed code therefore needs the matching
 * entry there. UNKNOWN is 0xFF, which is -1 as a byte, and has no entry.
 */
public interface Instructions
{


    /* compare operation */
    // return boolean acc
    static final byte RETURNBOOLACC = (byte)0x00;
    // return the constant int
    static final byte RETURNIMM = (byte)0x01;
    // add int (constant)
    static final byte ADDIMM = (byte)0x02;
    // add field (from the message) 
    static final byte ADDIDENT = (byte)0x03;
    // add int from stack
    static final byte ADDSTACK = (byte)0x04;
    static final byte SUBIMM = (byte)0x05;
    static final byte SUBIDENT = (byte)0x06;
    static final byte SUBSTACK = (byte)0x07;
    static final byte MULIMM = (byte)0x08;
    static final byte MULIDENT = (byte)0x09;
    static final byte MULSTACK = (byte)0x0A;
    static final byte DIVIMM = (byte)0x0B;
    static final byte DIVIDENT = (byte)0x0C;
    static final byte DIVSTACK = (byte)0x0D;
    // unknown token type
    static final byte UNKNOWN = (byte)0xFF;

    /* Load/Compare instructions */
    // load from the field (in the message header) to int acc
    static final byte LOADIDENT = (byte)0x0E;
    // operand type tail is negative, for sign operation
    static final byte LOADIDENTNEG = (byte)0x0F;
    // load from the stack to int acc
    static final byte LOAD = (byte)0x10;
    // comparison operators
    static final byte EQUAL = (byte)0x11;
    static final byte NOTEQUAL = (byte)0x12;
    static final byte GREATER = (byte)0x13;
    static final byte GREATEREQUAL = (byte)0x14;
    static final byte LESS = (byte)0x15;
    static final byte LESSEQUAL = (byte)0x16;
    static final byte LIKE = (byte)0x17;
    static final byte NOTLIKE = (byte)0x18;
    static final byte LOADBOOLIDENT = (byte)0x19;
    static final byte LOADBOOLIDENTNEG = (byte)0x1A;

    /* Load/Compare instructions */
    // point of load comparison between a string from the field and a string we calculate
    static final byte IDENTEQUAL = (byte)0x1B;
    static final byte IDENTNOTEQUAL = (byte)0x1C;
    // point load comparison between a boolean from the field and a boolean we calculate
    static final byte BOOLEQUAL = (byte)0x1D;
    static final byte BOOLNOTEQUAL = (byte)0x1E;

    // lexem codes
    static final byte LBRACKET = (byte)0x1F;
    static final byte RBRACKET = (byte)0x20;

    // lexem Long and double integer constants :
    // Long value or double (will be processed as real constants)
    static final byte INTEGER = (byte)0x21;
    static final byte DOUBLE = (byte)0x22;

    // lexem code for logical relations
    static final byte AND = (byte)0x23;
    static final byte OR = (byte)0x24;
    /**
     * Codes 0x26 and 0x27 are unused. TOKEN_NAMES keeps empty strings at indices 38 and 39 so the later
     * names stay aligned.
     */
    static final byte NOT = (byte)0x25;
    // lexem code BOOLEQUAL TRUE and FALSE
    static final byte TRUE = (byte)0x2C;
    static final byte FALSE = (byte)0x2D;
    // idendifiers (names of the features/fields in the message)
    static final byte IDENTIFIER = (byte)0x2E;
    // arithmetic operator codes (lexem level)
    static final byte PLUS = (byte)0x2F;
    static final byte MINUS = (byte)0x30;
    static final byte MULTIPY = (byte)0x31;
    static final byte DIVIDE = (byte)0x32;
    // character constants (strings must be processed as real constants)
    static final byte STRINGLITERAL = (byte)0x33;
    static final byte COMMA = (byte)0x34;

    // one special and several enher level combind lexems
    static final byte BETWEEN = (byte)0x28;
    static final byte IS = (byte)0x29;
    static final byte NULL = (byte)0x2A;
    static final byte IN = (byte)0x2B;
    /**
     * ESCAPE is 0x35 = 53, the last code with a name. The enhanced node codes 0x36 to 0x39 map to
     * empty strings.
     */
    static final byte ESCAPE = (byte)0x35;

    // enhnced node codes
    // these enhanced nodes can replace the containing subtree
    //    during optimization of the evaluation tree
    static final byte SIMPLECOMPARISON = (byte)0x36;
    static final byte ARITHMETIC = (byte)0x37;
    static final byte IDENTCOMPARISON = (byte)0x38;
    static final byte BOOLCOMPARISON = (byte)0x39;
    // mask characters
    static final char ANYSTRING = '*';
    static final char ANYCHAR = '?';

    // token names indexed by token type
    static final String[] TOKEN_NAMES = {
        "RETURNBOOLACC", "RETURNIMM", "ADDIMM", "ADDIDENT", "ADDSTACK",
        "SUBIMM", "SUBIDENT", "SUBSTACK", "MULIMM", "MULIDENT", "MULSTACK",
        "DIVIMM", "DIVIDENT", "DIVSTACK", "LOADIDENT", "LOADIDENTNEG",
        "LOAD", "EQUAL", "NOTEQUAL","GREATER", "GREATEREQUAL", "LESS",
        "LESSEQUAL", "LIKE", "NOTLIKE", "LOADBOOLIDENT", "LOADBOOLIDENTNEG",
        "IDENTEQUAL", "IDENTNOTEQUAL", "BOOLEQUAL", "BOOLNOTEQUAL", "(",
        ")", "INTEGER", "DOUBLE", "AND", "OR", "NOT", "", "", "BETWEEN",
        "IS", "NULL", "IN", "TRUE", "FALSE", "IDENT", "+", "-", "*", "/",
        "STRING", ",", "ESCAPE", "", "", "", "", "", "", "", "", "", "",
        ""
    };
}
