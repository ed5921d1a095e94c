/*
 * Checked exception the tokenizer throws; its message holds the error text.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

public class  ExpressionTokenizerErrorException extends Exception
{

    public ExpressionTokenizerErrorException (String message) {
        super (message);
    }
}
