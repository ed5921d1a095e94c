/*
 * Evaluates a compiled message selector against one message's filter properties. The Selector
 * supplies parallel arrays indexed by program position: an opcode, an optional property name, an
 * immediate value, and a jump flag and target. setMessage must be called first to load the
 * properties; matches then runs the program from position 0. Each step computes a boolean result,
 * may push onto or rewrite a local operand stack whose top is index 0, and then either jumps or
 * advances. Numbers are kept as text and parsed into long or double when needed, and LIKE patterns
 * pass through optimizeMask and the recursive compareStrings matcher.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

import com.sap.engine.lib.util.HashMapObjectObject;
import com.sap.jms.protocol.message.MessageRequest;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * Because matches and setMessage change the curPos and filterProperties fields, an instance
 * evaluates one message at a time.
 */
public class Interpretator {
	/**
	 * Holds the properties of the message last passed to setMessage; while it is null every lookup
	 * yields null, so each ident reads as the text null.
	 */
	private HashMapObjectObject filterProperties;
	private Selector selector;
	/**
	 * Every nested call of matches(int) shares this field, and a nested call leaves it at the
	 * position where its sub-program stopped; BOOLEQUAL and BOOLNOTEQUAL rely on that to find
	 * their second operand.
	 */
	private int curPos; //current position in code

	/**
	 * These are the classification codes returned by whatNumber and whatType; any non-numeric
	 * text, including the text null, is NONE_TYPE.
	 */
	final static private byte LONG_TYPE = 1, DOUBLE_TYPE = 2, NONE_TYPE = 3;


	public Interpretator(Selector selector) {
		this.selector = selector;
	}



	/**
	 * True only when the property exists and its stored object is a String; a numeric, boolean or
	 * missing property, or a call before setMessage, gives false. The comparisons use this to tell
	 * string properties apart, since tmpProp itself is always text.
	 */
	private boolean isStringProperty(String propName) {
		if (filterProperties != null) {
			Object propValue = filterProperties.get(propName);
			if (propValue != null) {
				return propValue instanceof String;
			}
		}
		return false;
	}

	
	/**
	 * Returns the property's toString form, or null if the property is absent or no message is
	 * set; matches turns that null into the text null.
	 */
	private String getStringProperty(String propName) throws JMSException {
		if (filterProperties != null) {

			Object propValue = filterProperties.get(propName);
			if (propValue != null) {
				return propValue.toString();
			}
		}
		return null;
	}


	/**
	 * Must be called before matches; it replaces the property map, so the same instance can be
	 * reused for the next message.
	 */
	public void setMessage(MessageRequest message) throws JMSException {
		filterProperties = message.getMessageFilterProperties();
	}


	/**
	 * Long parsing is tried first, so 12 is LONG_TYPE and 1.5 falls through to DOUBLE_TYPE. The
	 * text abc, the text null and a null reference are NONE_TYPE, because any exception from
	 * either constructor is caught.
	 */
	private byte whatNumber(String number) {
		try {
			Long value =new Long (number);
			return LONG_TYPE;
		}
		catch (Exception ce) {
			try {
				Double value =new Double (number);
				return DOUBLE_TYPE;
			}
			catch (Exception ce1) {
				return NONE_TYPE;
			}
		}
	}


	//try to match String number1 with String number2 for operation mathematical operation (add, sub, mult, div)
	//result: the common type if both are of the same type (both Long or both Double) 
	// DOUBLE_TYPE if one of the numbers is Double and the other Long
	// NONE_TYPE in all other cases (at least one argument is not a number)
	private byte whatType (String number1, String number2) {
		byte number1Type = whatNumber (number1);
		byte number2Type = whatNumber (number2);

		// For example 3 and 2.5 give DOUBLE_TYPE, so both sides are later parsed as double, while
		// 3 and x give NONE_TYPE.
		if (number1Type == number2Type) return number1Type;
		else {
			if ((number1Type == NONE_TYPE) || (number2Type == NONE_TYPE)) return NONE_TYPE;
			else return DOUBLE_TYPE;
		}
	}


	
	
	/**
	 * Rewrites a LIKE pattern before compareStrings sees it: a run of asterisks shrinks to one,
	 * and an asterisk followed directly by a question mark is swapped with it. For a**?b the
	 * doubled asterisk is removed and i steps back, giving a*?b; at the asterisk the swap then
	 * gives a?*b.
	 */
	private String optimizeMask (String mask)
	{
		//	if there are many '*' in a seq. - optimize them to *
		//	if there is '*?' - optimize them to ?*
		String tmpMask = mask;
		String questionMark = new String ("?");
		String asterix = new String ("*");
		String helper;

		for (int i = 0; i < tmpMask.length(); i++)
		{
			if ((tmpMask.charAt(i) == '*')) {
				if ((i != tmpMask.length()-1) && (tmpMask.charAt(i+1) == '*')) {
					helper = tmpMask.substring(0,i+1);
					helper = helper.concat(tmpMask.substring(i+2, tmpMask.length()));
					tmpMask = helper;
					// Steps back so the same position is checked again for a further asterisk or a
					// question mark.
					i--;
				}
				if ((i != tmpMask.length()-1) && (tmpMask.charAt(i+1) == '?')) {				
					helper = tmpMask.substring(0,i);
					helper = helper.concat(questionMark);
					helper = helper.concat(asterix);
					helper = helper.concat(tmpMask.substring(i+2, tmpMask.length()));
					tmpMask = helper;
				}
			}
		}

		return tmpMask;
	}

	/**
	 * Recursive matcher in which '?' consumes exactly one character and '*' consumes any run. Each
	 * call handles the wildcard or the literal run at the head of mask and recurses on the rest;
	 * prev decides whether that literal must sit at the start of value (after a literal or '?') or
	 * may be found anywhere (after '*').
	 */
	private boolean compareStrings(String value, String mask, int prev) {
		//prev variable define what is the preivous element - -1 - constant string element; 0 - '?', 1 - '*' 
		int tmpPos = 0;
		int nextWildCard = 0;
		int tmp = 0, j = 0;
		boolean flag = true;


		tmp = mask.indexOf("?");
		nextWildCard = mask.indexOf("*");
		//if there is no wildcards treat it as normal == operand
		if ((tmp == -1) && (nextWildCard == -1) && (prev != 1))
		{
			return value.equals(mask);
		}

		// '?' matches exactly one character: a one-character mask needs a one-character value, and
		// an empty value cannot supply a character.
		if (mask.charAt(0) == '?') {
			//the current element is '?'
			if ((value.length() == 1) && (mask.length() == 1)) return true;
			else {
				if (mask.length() == 1)
					return false;

				if (value.length() == 0) return false;

				return this.compareStrings(value.substring(1, value.length()), mask.substring(1, mask.length()), 0);
			}
		} else { //or '*'
			if (mask.charAt(0) == '*') {
				// A trailing '*' accepts whatever value remains, including an empty one.
				if (mask.length() == 1)
					return true;
				return this.compareStrings(value, mask.substring(1, mask.length()), 1);
			} else { //the current element is not wildCard
				// nextWildCard becomes the end of the literal run at the head of mask: the earlier
				// of the first '*' and the first '?', or the mask length if neither is present.
				if ((nextWildCard == -1) && (tmp == -1))
					nextWildCard =  mask.length();

				if ((nextWildCard == -1) && (tmp != -1))
					nextWildCard = tmp;

				if (tmp < nextWildCard && tmp != -1)
					nextWildCard = tmp;


				tmpPos = value.indexOf(mask.substring(0, nextWildCard));

				if (tmpPos == -1)
					return false;

				// After a literal or '?', the next literal must begin exactly at the current
				// position in value.
				if ((tmpPos != 0) && (prev == 0))
					return false;

				if ((tmpPos != 0) && (prev == -1))
					return false;


				// After '*', each occurrence of the literal is tried in turn until the rest
				// matches; the recursive call keeps the literal's last character on both sides, so
				// its mask starts with an anchored literal. Example: for value abab and mask *ab,
				// the occurrence at 0 leads to comparing bab with b, which fails; the occurrence
				// at 2 compares b with b and succeeds.
				if (prev == 1) {
					j = mask.substring(0, nextWildCard).length();
					while (flag)
					{
						if (tmpPos == -1) return false;
						flag = !(compareStrings (value.substring(tmpPos+j-1, value.length()), mask.substring(j-1, mask.length()), -1));
						tmpPos = value.indexOf(mask.substring(0, nextWildCard), tmpPos+1);
					}
					return true;
				}
				// The literal matched at position 0, so the same number of characters is cut from
				// value and from mask before the rest is matched.
				if (nextWildCard != mask.length())
					return compareStrings(value.substring(nextWildCard, value.length()), mask.substring(nextWildCard, mask.length()), -1);

				return true;

			}

		}//end of check for asterix
	}

	public boolean matches () throws JMSException {
		return matches(0);
	}

	
	/**
	 * Runs the program from posInStack until an instruction clears flag or returns directly. Each
	 * instruction sets tmpResult, and the step at the end of the loop uses it with the jump arrays
	 * to choose the next position. Stack values are read through toString, so Long, Double and
	 * String entries are all handled as text.
	 */
	private boolean matches (int posInStack) throws JMSException {
		curPos = posInStack;
		boolean flag = true;
		boolean retValue = false;
		boolean tmpResult = false;
		String tmpProp = null, tmpValue = null, tmpValue2 = null;
		// This operand stack is local to the call, with the newest value at index 0; each nested
		// call gets its own stack.
		Vector stack = new Vector(5, 5);
				
		double doubleAcc1 = 0; 
		double doubleAcc2 = 0;
		
		long longAcc1 = 0;
		long longAcc2 = 0;

		while (flag)
		{					
			// An ident that is null or a single space marks an instruction with no property
			// operand; tmpProp then keeps whatever the previous instruction left in it. A missing
			// property becomes the text null, so a property whose value is that text reads the
			// same as a missing one.
			if (selector.ident[curPos] != null && !selector.ident[curPos].equals(" "))
			{
				tmpProp = getStringProperty(selector.ident[curPos]);
				if (tmpProp == null) tmpProp = "null";
			}

			switch (selector.byteCode[curPos]) {
			case Instructions.UNKNOWN:
				throwWrappedException( new JMSException (" Unknown operation "));
				break; // unknown command;

			// Ends the loop with the tmpResult carried in from the previous instruction.
			case Instructions.RETURNBOOLACC:
				//EXIT	
				flag = false;
				break;
			// Returns at once with the immediate parsed as a boolean: true only for the text true
			// in any letter case.
			case Instructions.RETURNIMM:
				//IMMVALUE  
				return (new Boolean (selector.immValue[curPos].toString())).booleanValue();

			// Adds the immediate to the stack top and replaces the top with a Long or Double; if
			// either side is not numeric, the top is left unchanged. Long sums wrap on overflow.
			case Instructions.ADDIMM:
				//imm + ident
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = selector.immValue[curPos].toString();

			switch (whatType (acc2, acc1)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, new Long (longAcc1+longAcc2));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc2 = (new Double (acc2)).doubleValue();
				stack.set(0, new Double (doubleAcc1+doubleAcc2));
				break;

			}
			tmpResult = true;
			break;
			} 
			// Adds the property value to the stack top; for example, property 2 and top 1.5 give
			// the text 3.5. A non-numeric side ends the whole evaluation with false.
			case Instructions.ADDIDENT:
				//ident + imm				
			{ String acc1 = tmpProp;
			String acc2 = stack.elementAt(0).toString(); 

			//acc1 contains the value of the ident from message properties
			//acc2 contains the value from the stack

			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				longAcc1 = longAcc2+longAcc1;
				stack.set(0, (new Long (longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc2 = (new Double (acc2)).doubleValue();
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc1 = doubleAcc2+doubleAcc1;
				stack.set(0, (new Double (doubleAcc1).toString()));

				break;
			case NONE_TYPE:
				return false;
			}
			tmpResult = true;
			break;
			} 
			// Replaces the top with the sum and removes index 1, so the stack shrinks by one.
			case Instructions.ADDSTACK:
				//ident + ident				
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = stack.elementAt(1).toString();
			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, (new Long (longAcc2+longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc2 = (new Double (acc2)).doubleValue();
				stack.set(0, (new Double (doubleAcc2+doubleAcc1).toString()));
				break;
			}
			stack.remove(1);

			tmpResult = true;
			break;
			} 
			// The result is the stack top minus the immediate; for example, top 10 and immediate 3
			// give 7.
			case Instructions.SUBIMM:
				//imm - ident
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = selector.immValue[curPos].toString();

			switch (whatType (acc2, acc1)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, (new Long (longAcc1-longAcc2).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1).doubleValue());
				doubleAcc2 = (new Double (acc2).doubleValue());
				stack.set(0, (new Double (doubleAcc1-doubleAcc2).toString()));
				break;
			}
			tmpResult = true;
			break;
			} 
			// The result is the stack top minus the property value; for example, top 10 and
			// property 3 give 7. A non-numeric side makes matches return false.
			case Instructions.SUBIDENT:
				//ident - imm
			{ String acc1 = tmpProp;
			String acc2 = stack.elementAt(0).toString();
			//acc1 contains the value of the ident from message properties
			//acc2 contains the value from the stack

			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				longAcc1 = longAcc2-longAcc1;
				stack.set(0, (new Long (longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc2 = (new Double (acc2)).doubleValue();
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc1 = doubleAcc2-doubleAcc1;
				stack.set(0, (new Double (doubleAcc1).toString()));

				break;
			case NONE_TYPE:
				return false;
			}
			tmpResult = true;
			break;
			} 
			// The element below the top is the left operand: with 10 pushed before 3 the result is
			// 10 - 3 = 7, and one element remains.
			case Instructions.SUBSTACK:
				//ident - ident				
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = stack.elementAt(1).toString();
			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, (new Long (longAcc2-longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc2 = (new Double (acc2)).doubleValue();
				stack.set(0, (new Double (doubleAcc2-doubleAcc1).toString()));
				break;
			} 
			stack.remove(1);

			tmpResult = true;
			break;
			}
			// Multiplies the stack top by the immediate; non-numeric operands leave the top
			// unchanged.
			case Instructions.MULIMM:
				//imm * ident				
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = selector.immValue[curPos].toString();

			switch (whatType (acc2, acc1)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, new Long (longAcc1*longAcc2));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc2 = (new Double (acc2)).doubleValue();
				stack.set(0, new Double (doubleAcc1*doubleAcc2));
				break;
			}
			tmpResult = true;
			break;
			} 
			// Multiplies the stack top by the property value; a non-numeric side ends evaluation
			// with false.
			case Instructions.MULIDENT:
				//ident * imm
			{ String acc1 = tmpProp;
			String acc2 = stack.elementAt(0).toString();  
			//acc1 contains the value of the ident from message properties 
			//acc2 contains the value from the stack

			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				longAcc1 = longAcc2*longAcc1;
				stack.set(0, (new Long (longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc2 = (new Double (acc2)).doubleValue();
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc1 = doubleAcc2*doubleAcc1;

				stack.set(0, (new Double (doubleAcc1).toString()));
				break;
			case NONE_TYPE:
				return false;
			} //There is no proccessing the multiplication of two string

			tmpResult = true;
			break;
			} 
			case Instructions.MULSTACK:
				//ident * ident				
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = stack.elementAt(1).toString();

			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, (new Long (longAcc2*longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc2 = (new Double (acc2)).doubleValue();
				stack.set(0, (new Double (doubleAcc2*doubleAcc1).toString()));
				break;
			} 
			stack.remove(1);

			tmpResult = true;
			break;
			} //Generate MULT_IDENTS
			// Divides the stack top by the immediate, truncating as long division does, so 7 / 2
			// gives 3. A long divisor of zero throws ArithmeticException out of matches, while
			// with a double operand the result becomes Infinity or NaN.
			case Instructions.DIVIMM:
				//imm / ident
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = selector.immValue[curPos].toString();

			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, new Long (longAcc1/longAcc2));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc2 = (new Double (acc2)).doubleValue();
				stack.set(0, new Double (doubleAcc1/doubleAcc2));
				break;
			}
			tmpResult = true;
			break;
			} 
			// Divides the stack top by the property value; a zero long property raises
			// ArithmeticException, and a non-numeric one ends evaluation with false.
			case Instructions.DIVIDENT:
				//ident / imm
			{ String acc1 = tmpProp;
			String acc2 = stack.elementAt(0).toString();

			//acc1 contains the value of the ident from message properties
			//acc2 contains the value from the stack

			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, (new Long (longAcc2/longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc2 = (new Double (acc2)).doubleValue();
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc1 = doubleAcc2/doubleAcc1;
				stack.set(0, (new Double (doubleAcc1).toString()));

				break;
			case NONE_TYPE:
				return false; //there is no processing to divide two string values
			}
			tmpResult = true;
			break;
			}
			// The element below the top is the dividend: with 10 pushed before 4 the long result
			// is 2, while 10.0 and 4 give 2.5.
			case Instructions.DIVSTACK:
				//ident / ident				
			{ String acc1 = stack.elementAt(0).toString();
			String acc2 = stack.elementAt(1).toString();

			switch (whatType (acc1, acc2)) {
			case LONG_TYPE:
				longAcc1 = (new Long (acc1)).longValue();
				longAcc2 = (new Long (acc2)).longValue();
				stack.set(0, (new Long (longAcc2/longAcc1).toString()));
				break;
			case DOUBLE_TYPE:
				doubleAcc1 = (new Double (acc1)).doubleValue();
				doubleAcc2 = (new Double (acc2)).doubleValue();
				stack.set(0, (new Double (doubleAcc2/doubleAcc1).toString()));
				break;
			}
			stack.remove(1);

			tmpResult = true;
			break;
			}
			// A missing property stops the program with false instead of pushing an operand.
			case Instructions.LOADIDENT:
				//add IDENT
				if (tmpProp.equals("null")) {
					tmpResult = false;
					flag = false;
					break;
				}
				stack.add(0, tmpProp);
				tmpResult = true;
				break;
			// Pushes the negated property value; a missing property ends evaluation with false,
			// and non-numeric text throws a JMSException.
			case Instructions.LOADIDENTNEG:
				//IDENTNEG  
			{	
				if (tmpProp.equals("null")) {
					tmpResult = false;
					flag = false;
					break;

				}										
				switch (whatNumber(tmpProp)) {
				case LONG_TYPE:
					longAcc1 = (new Long (tmpProp)).longValue();
					stack.add(0, new Long (-longAcc1));
					tmpResult = true;
					break;
				case DOUBLE_TYPE:
					doubleAcc1 = (new Double (tmpProp)).doubleValue();
					stack.add(0, new Double (-doubleAcc1));
					tmpResult = true;
					break;
				case NONE_TYPE:
					throwWrappedException( new JMSException (" Couldn't execute LOADIDENTNEG with not numerical operand "));
				}

				break;
			}								
			case Instructions.LOAD:
				//imm
				stack.add(0, selector.immValue[curPos].toString());
				tmpResult = true;

				break;
			case Instructions.EQUAL:
				//equals 
			{
				// A single-space ident means the left side is the stack top, compared numerically
				// with the immediate; if either side is not a number, the result stays false.
				if (selector.ident[curPos].equals(" ")) { //used EQ binary operator
					String acc1 = stack.elementAt(0).toString();
					String acc2 = selector.immValue[curPos].toString();
					tmpResult = false;
					switch (whatType(acc2, acc1)) {
					case LONG_TYPE:
						longAcc1 = (new Long (acc1)).longValue();
						longAcc2 = (new Long (acc2)).longValue();
						if (longAcc1 == longAcc2) {
							tmpResult = true;
						}
						break;
					case DOUBLE_TYPE:
						doubleAcc1 = (new Double (acc1)).doubleValue();
						doubleAcc2 = (new Double (acc2)).doubleValue();
						if (doubleAcc1 == doubleAcc2) {
							tmpResult = true;
						}
						break;
					}
					break;
				}
				//generate CMPEQUAL
				if (selector.immValue[curPos] != null) {
					tmpValue = selector.immValue[curPos].toString();
				} else tmpValue = "null";


				{ //for compare properties Boolean or Long or Double type should be present comparable string value
					boolean typeString = true;
					// Both sides are rewritten in canonical numeric form so that numbers spelled
					// differently compare equal as text: 007 and 7 both become 7, and 2 against
					// 2.0 both become 2.0.
					switch (whatType (tmpValue, tmpProp)) {
					case LONG_TYPE:
						tmpProp = (new Long (tmpProp)).toString();
						tmpValue =  (new Long (tmpValue)).toString();
						// An immediate of -9223372036854775807 is rewritten as
						// -9223372036854775808 before the text comparison, so a property holding
						// the second value matches it.
						tmpValue = ((new Long (tmpValue)).longValue() == -9223372036854775807L )?"-9223372036854775808":tmpValue;
						typeString = false;
						break;
					case DOUBLE_TYPE:
						tmpProp = (new Double (tmpProp)).toString();
						tmpValue =  (new Double (tmpValue)).toString();
						typeString = false;
						break;
					default:
						break;
					}
					// Property text true or false and null literals skip these checks and are
					// compared as text. Otherwise a missing property gives false, and so does a
					// non-string property against a non-numeric literal, such as a Long property 5
					// against abc.
					if (!tmpProp.equals("true") && !tmpProp.equals("false") && !tmpValue.equals("null")){

						if (tmpProp.equals("null"))
						{
							tmpResult = false;
							break;
						}

						if ((isStringProperty(selector.ident[curPos]) || !typeString))
						{}
						else
						{
							tmpResult = false;
							break;
						}

					}
				}
				// The last test is plain text equality of the normalised sides.
				tmpResult = tmpProp.equals(tmpValue);

			}
			break; //Generate IDENTISEQUALS and CMPEQUAL
			case Instructions.NOTEQUAL:
				//IDENTNOTEQ  
				//compare string getValue(ident) with immValue(imm) 

			{
				// An ident of " " means the left operand is the stack top, as in EQUAL.
				if (selector.ident[curPos].equals(" ")) tmpProp = stack.elementAt(0).toString();
				if (selector.immValue[curPos] != null) {
					tmpValue = selector.immValue[curPos].toString();
				} else tmpValue = "null";


				{ //for compare properties Boolean or Long or Double type should be present comparable string value
					boolean typeString = true;
					switch (whatType (tmpValue, tmpProp)) {
					case LONG_TYPE:
						tmpProp = (new Long (tmpProp)).toString();
						tmpValue =  (new Long (tmpValue)).toString();

						typeString = false;
						break;
					case DOUBLE_TYPE:
						tmpProp = (new Double (tmpProp)).toString();
						tmpValue =  (new Double (tmpValue)).toString();
						typeString = false;
						break;
					default:
						break;
					}
					// The breaks below skip the negation, so a missing property, or a non-string
					// property against non-numeric text, gives false for <> just as it does for =.
					if (!tmpProp.equals("true") && !tmpProp.equals("false") && !tmpValue.equals("null")){

						if (tmpProp.equals("null"))
						{
							tmpResult = false;
							break;
						}

						if ((isStringProperty(selector.ident[curPos]) || !typeString))
						{}
						else
						{
							tmpResult = false;
							break;
						}

					}
				}
				tmpResult = tmpProp.equals(tmpValue);

				tmpResult = !tmpResult;

			}
			break;
			case Instructions.GREATER:
				//IDENTGREATER ">"
			{
				// String properties never satisfy an ordering comparison; flag stays true, so the
				// loop continues to the jump step.
				if (isStringProperty(selector.ident[curPos])) 
				{ tmpResult = false; flag = true; break;}

				String acc1 = null;
				String acc2 = selector.immValue[curPos].toString();

				// With a property name, the left operand is the property text; otherwise it is the
				// stack top. A missing property reads as the text null and so compares false.
				if ((selector.ident[curPos] != null) && (!selector.ident[curPos].equals(" ")))
				{
					acc1 = tmpProp;
				}
				else {
					//stack
					acc1 = stack.elementAt(0).toString();
				}
				tmpResult = false;
				// Both sides must be numeric; for example, 3 > 2.5 is decided as doubles and gives
				// true, while any non-numeric side leaves the result false.
				switch (whatType (acc1, acc2))
				{
				case LONG_TYPE:
					longAcc1 = (new Long (acc1)).longValue();
					tmpResult = (longAcc1 > (new Long (acc2)).longValue());
					break;
				case DOUBLE_TYPE:
					doubleAcc1 = (new Double (acc1)).doubleValue();
					tmpResult = (doubleAcc1 > (new Double (acc2)).doubleValue());
					break;
				}
			}
			break;
			case Instructions.GREATEREQUAL:
			{
				//IDENTGE  ">="
				if (isStringProperty(selector.ident[curPos])) 
				{ tmpResult = false; flag = true; break;}

				String acc1 = null;
				String acc2 = selector.immValue[curPos].toString();

				// Uses the same operand choice and numeric rules as GREATER, with >=.
				if ((selector.ident[curPos] != null) && (!selector.ident[curPos].equals(" ")))
				{
					acc1 = tmpProp;
				}
				else {
					//stack
					acc1 = stack.elementAt(0).toString();
				}
				tmpResult = false;
				switch (whatType (acc1, acc2))
				{
				case LONG_TYPE:
					longAcc1 = (new Long (acc1)).longValue();
					tmpResult = (longAcc1 >= (new Long (acc2)).longValue());
					break;
				case DOUBLE_TYPE:
					doubleAcc1 = (new Double (acc1)).doubleValue();
					tmpResult = (doubleAcc1 >= (new Double (acc2)).doubleValue());
					break;
				}
			}
			break;
			case Instructions.LESS:
			{
				//IDENTLESS  "<"
				String acc1 = null;
				String acc2 = selector.immValue[curPos].toString();

				if (isStringProperty(selector.ident[curPos])) 
				{ tmpResult = false; flag = true; break;}

				// Uses the same operand choice and numeric rules as GREATER, with <.
				if ((selector.ident[curPos] != null) && (!selector.ident[curPos].equals(" ")))
				{
					acc1 = tmpProp;
				}
				else {
					//stack
					acc1 = stack.elementAt(0).toString();
				}

				tmpResult = false;
				switch (whatType (acc1, acc2))
				{
				case LONG_TYPE:
					longAcc1 = (new Long (acc1)).longValue();

					tmpResult = (longAcc1 < (new Long (acc2)).longValue());
					break;
				case DOUBLE_TYPE:
					doubleAcc1 = (new Double (acc1)).doubleValue();
					tmpResult = (doubleAcc1 < (new Double (acc2)).doubleValue());
					break;
				}
			}
			break;
			case Instructions.LESSEQUAL:
			{
				//IDENTLE  "<="
				if (isStringProperty(selector.ident[curPos])) 
				{ tmpResult = false; flag = true; break;}

				String acc1 = null;
				String acc2 = selector.immValue[curPos].toString();

				// Uses the same operand choice and numeric rules as GREATER, with <=.
				if ((selector.ident[curPos] != null) && (!selector.ident[curPos].equals(" ")))
				{
					acc1 = tmpProp;
				}
				else {
					//stack
					acc1 = stack.elementAt(0).toString();
				}
				tmpResult = false;
				switch (whatType (acc1, acc2))
				{
				case LONG_TYPE:
					longAcc1 = (new Long (acc1)).longValue();
					tmpResult = (longAcc1 <= (new Long (acc2)).longValue()) ;
					break;
				case DOUBLE_TYPE:
					doubleAcc1 = (new Double (acc1)).doubleValue();
					tmpResult = (doubleAcc1 <= (new Double (acc2)).doubleValue());
					break;
				}
			}
			break;
			case Instructions.LIKE:
				//IDENTLIKE 
				if ((!tmpProp.equals("null")) && (isStringProperty(selector.ident[curPos])))
				{

					// Only a present String property reaches this point; prev -1 makes the first
					// literal of the normalised mask start at position 0 of the value.
					tmpResult = compareStrings (tmpProp, optimizeMask(selector.immValue[curPos].toString()), -1);

				}
				else 
				{
					tmpResult = false;
					break;
				}

				break;
			case Instructions.NOTLIKE:

				//IDENTNOTLIKE 
				if ((!tmpProp.equals("null")) && (isStringProperty(selector.ident[curPos])))
				{

					// A missing or non-string property gives false here as it does for LIKE, so
					// NOT LIKE is not simply the negation of LIKE.
					tmpResult = !compareStrings (tmpProp, optimizeMask(selector.immValue[curPos].toString()), -1);

				}
				else
				{
					tmpResult = false;
					break;
				}

				break;
			case Instructions.LOADBOOLIDENT:
				//BOOLIDENT
			{
				// True only when the property text is true in any letter case; a missing property
				// reads as null and gives false.
				tmpResult =  (new Boolean (tmpProp)).booleanValue();
				break;
			}
			case Instructions.LOADBOOLIDENTNEG:
				//BOOLNOTIDENT
			{            
				// Negates the property's boolean value, but a missing property gives false rather
				// than true.
				if ((!tmpProp.equals("null")))
				{
					tmpResult = !(new Boolean (tmpProp)).booleanValue();
				}
				else
				{
					tmpResult = false;
					break;
				}
				break;
			}
			case Instructions.IDENTEQUAL:
				//IDENTEQID
			{
				// Compares the property named by ident with the property whose name is the
				// immediate, normalising numeric pairs as EQUAL does. A missing second property
				// makes the text comparison false, and tmpProp is left holding the second
				// property's value.
				tmpValue = tmpProp;
				tmpProp = (getStringProperty(selector.immValue[curPos].toString()));
				tmpValue2 = tmpProp;



				switch (whatType(tmpValue, tmpValue2))
				{
				case LONG_TYPE:
					tmpValue = (new Long (tmpValue)).toString();
					tmpValue2 = (new Long (tmpValue2)).toString();
					break;
				case DOUBLE_TYPE:
					tmpValue =  (new Double (tmpValue)).toString();
					tmpValue2 =   (new Double (tmpValue2)).toString();
					break;
				}

				tmpResult = (tmpValue.equals(tmpValue2));
				break;
			} // CMPEQIF
			case Instructions.IDENTNOTEQUAL:
				//IDENTNEQID
			{											         
				// Uses the same operand handling as IDENTEQUAL, so tmpProp again ends up holding
				// the second property's value.
				tmpValue = tmpProp;
				tmpProp = (getStringProperty(selector.immValue[curPos].toString()));
				tmpValue2 = tmpProp;

				switch (whatType(tmpValue, tmpValue2))
				{
				case LONG_TYPE:
					tmpValue = (new Long (tmpValue)).toString();
					tmpValue2 = (new Long (tmpValue2)).toString();
					break;
				case DOUBLE_TYPE:
					tmpValue =  (new Double (tmpValue)).toString();
					tmpValue2 =   (new Double (tmpValue2)).toString();
					break;
				}


				// A missing property on either side gives false, as for IDENTNOTEQ.
				tmpResult = (tmpValue2 != null && !tmpValue.equals("null") && !tmpValue.equals(tmpValue2));
				break;
			} // NEIF			
			case Instructions.BOOLEQUAL: 
			{
				//UNCERTAIN
				boolean tempWatch1 = matches (curPos + 1);
				boolean tempWatch2 = matches (curPos + 1);

				if (tempWatch1 == tempWatch2)
					tmpResult = true;
				else tmpResult = false;

				flag = false;

				break;
			} // UNCERTAIN
			case Instructions.BOOLNOTEQUAL: 
			{ //CONCERTAIN
				// Works like BOOLEQUAL, but the result is true when the two sub-results differ.
				boolean tempWatch1 = matches (curPos + 1);
				boolean tempWatch2 = matches (curPos + 1);
				if (tempWatch1 != tempWatch2)
					tmpResult = true;
				else tmpResult = false;
				flag = false;
				break;
			} // CONCERTAIN 
			default: 
				break;
			}

			//jump to the target address when the result matches the expected jump condition
			if (tmpResult == selector.jump[curPos])
			{
				// A finished instruction never jumps, and the loop simply ends.
				if (flag)
					curPos = selector.jumpAddress[curPos];		
			}
			else {
				// Otherwise the next instruction follows. When flag is false the loop ends anyway,
				// but curPos still moves on if a jump target is set, which decides where a caller
				// such as BOOLEQUAL starts its second sub-program.
				if (flag || (selector.jumpAddress[curPos] != 0))
					curPos++;
			}
			// Each step's result is kept, so the value present when the loop exits is the one
			// returned.
			retValue = tmpResult;	

		}//end main while
		return retValue;
	}



	/**
	 * Converts any exception into a JMSException subtype and never returns normally. JMSExceptions
	 * are rethrown unchanged, class casts and IOExceptions become MessageFormatException, index
	 * and EOF errors become MessageEOFException, and anything else is wrapped in a plain
	 * JMSException with the cause linked.
	 */
	protected void throwWrappedException(Exception e) throws JMSException{
		if (e instanceof JMSException){
			throw (JMSException)e;
		}
		else if (e instanceof ClassCastException){
			throw new MessageFormatException("Invalid type conversion.");
		}
		else if (e instanceof IndexOutOfBoundsException) {
			throw new MessageEOFException("End of message.");
		}
		else if (e instanceof EOFException) {
			throw new MessageEOFException("End of message's stream.");
		}
		else if (e instanceof IOException) {
			JMSException jmse = new MessageFormatException("Invalid type conversion.");
			jmse.setLinkedException(e);
			throw jmse;
		}
		else {
			JMSException jmse = new JMSException( e.getMessage() );
			jmse.setLinkedException(e);
			throw jmse;
		}
	}


}
