package com.sap.jms.xml;

/**
 * Enum type representing the different xml exceptions, which can occur.
 */
public class XMLExceptionEnum extends com.sap.jms.util.Enum {

	
	/**
	 * Kept fixed so serialized constants stay compatible between builds.
	 */
	static final long serialVersionUID = 7480384989211553570L;


	/** Other thrown error */
    public static final XMLExceptionEnum INTERNAL = new XMLExceptionEnum("JMS0001");

		
	/** SAX Exception has been encountered */
	public static final XMLExceptionEnum EXCEPTION_CAUGHT = new XMLExceptionEnum("JMS0900");
	 
	/** SAX Exception has been encountered at given URI, line, column*/
	public static final XMLExceptionEnum EXCEPTION_CAUGHT_LOCATED = new XMLExceptionEnum("JMS0901");

	/** Missing attribtue error */
	public static final XMLExceptionEnum ATTRIBUTE_MISSING = new XMLExceptionEnum("JMS0902");
		
	/** Expected one of given types, got another type */
	public static final XMLExceptionEnum ATTRIBUTE_VALUE_UNKNOWN = new XMLExceptionEnum("JMS0903");
		
	/** Illegal value passed error */
	public static final XMLExceptionEnum ILLEGAL_VALUE = new XMLExceptionEnum("JMS0904");

	/** Cannot find DTD (jms-messages.dtd) */
	public static final XMLExceptionEnum CANNOT_FIND_DTD = new XMLExceptionEnum("JMS0905");
	
	/**
	 * Constructs a new XMLExceptionEnum with a unique name.
	 * @param name XML exception code.
	 */
	protected XMLExceptionEnum(String name) {
		// The code string is the whole state. JMSSAXException takes these constants, optionally
		// with an argument array, as CANNOT_FIND_DTD does with the DTD file name.
		super(name);
	}
}
