package com.sap.jms.protocol.serialization;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * JMS represenation of ObjectInputStream in order to override resolveClass method.
 */
public class JMSInputStream extends ObjectInputStream
{
	private static final Location   tracer = Location.getLocation("com.sap.jms.protocol.serialization.JMSInputStream");
	private static final Category logger = Category.getCategory("/System/Server");

	private ClassLoader appClassLoader = null;

	/**
	 * Constructor. 
	 * @param inStream overloaded InputStream.
	 * @param classLoader overloaded ClassLoader.
	 * @throws IOException if IO Error occures.
	 */
	public JMSInputStream(InputStream inStream, ClassLoader classLoader) throws IOException
	{
		super(inStream);
		appClassLoader = classLoader;
	}

	public Class resolveClass(ObjectStreamClass objClass) throws IOException, ClassNotFoundException
	{
		try
		{
			return Class.forName(objClass.getName(), false, appClassLoader);
		}
		catch (ClassNotFoundException ex)
		{
			// fall back to the default resolution of ObjectInputStream
			logger.warningT(tracer, "resolveClass", "Exception was thrown "+ex.getMessage()+" when trying to load class, will use the default loader.");
			return super.resolveClass(objClass);
		}
	}
}
