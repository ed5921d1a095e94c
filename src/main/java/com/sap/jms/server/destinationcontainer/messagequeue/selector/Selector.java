package com.sap.jms.server.destinationcontainer.messagequeue.selector;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerInvalidSelectorException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

/**
 * This is the selector related class . Its main purpose is to compile a filter
 * expression into byte code suitable for fast evaluation.
 * 
 */
public class Selector {

	/**
	 * The Java Dynamic Trace Location associated with this class.
	 */
	private static final Location tracer = Location
			.getLocation("com.sap.jms.server.destinationcontainer.messagequeue.selector.Selector");

	/**
	 * The Java Dynamic Category associated with this class.
	 */
	private static final Category logger = Category.getCategory("/System/Server");

	static final int STARTSIZE = 15; // start count of command arrays
	static final int INCREMENTSIZE = 5; // increment size of command arrays if
										// the selector is larger

	int curSize; // current size of command arrays.
	int curPos; // current write position .

	/**
	 * The five arrays are parallel: index i of each describes instruction i, and all five always
	 * have length curSize.
	 */
	byte byteCode[]; // byte codes of instructions.
	boolean jump[]; // if instructions End with jump 'jumpAddress' should point
					// to address to jump to.
	int jumpAddress[]; // address of command to jump
	String[] ident; // string identifier e.g for referencing to a message
					// property
	Object[] immValue; // immediate values associated with instructions like
						// constant string, long value .... e.t.c

	int curAddr = 10000; // current address generator . 10000 - confirm that
							// there will be no intersection with possible real
							// addresses.

	ExpressionTokenizer et;

	// parse selector string , and compile it into byte code . In case of
	// invalid selector InvalidSelectorException is thrown
	public Selector(String selector) throws JMSException {
		et = new ExpressionTokenizer(selector);

		ExpressionTree tree = null;

		// An empty selector compiles as TRUE.
		if (!et.hasMoreTokens()) { // if selector is empty
			tree = new ExpressionTree((byte) 44); // TRUE
		} else {
			try {
				tree = makeTree(); // make parsing
			} catch (ExpressionTokenizerErrorException e) {
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { e.getMessage() });
			}
		}

		// Tokens left over mean trailing input no rule accepts, e.g. a ')' with no matching '('.
		if (et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] {
					et.getErrorMsg("Unexpected symbol.") });
		}

		et = null;

		tree = treeOptimizer(tree); // make some optimization of the tree

		// initArrays resets curPos, so it must run before compileTree. curAddr is never reset, so
		// each instance compiles once.
		initArrays(); // initialize byte code generation arrays

		compileTree(tree); // actually compile the byte code

		// For example, 17 instructions in arrays grown to 20 leave arrays of length 17.
		setArraysSize(curPos); // adjust the byte code generation arrays to the
								// required size ( remove free gaps)

		tree = null; // cleanup objects , because expression tree can be large .

	}

	// change some addresses in byte code generation array
	void changeAddresses(int nonReal, int real) {
		// Jump targets not known yet are written as placeholders taken from curAddr. It starts at
		// 10000 so a placeholder never equals a real instruction index while the program stays
		// under 10000 instructions. Once the target is known, every pending reference below curPos
		// is rewritten here.
		for (int i = 0; i < curPos; i++) {
			if (jumpAddress[i] == nonReal) {
				jumpAddress[i] = real;
			}
		}
	}

	// initialize byte code generation arrays
	void initArrays() {
		byteCode = new byte[STARTSIZE];
		jumpAddress = new int[STARTSIZE];
		jump = new boolean[STARTSIZE];
		ident = new String[STARTSIZE];
		immValue = new Object[STARTSIZE];
		curSize = STARTSIZE;
		curPos = 0;
	}

	// adjust byte code generation arrays to a new size
	void setArraysSize(int size) {
		byte[] byteArr = new byte[size];
		int[] intArr = new int[size];
		boolean[] booleanArr = new boolean[size];
		String[] stringArr = new String[size];
		Object[] objectArr = new Object[size];
		// Copies only what fits in both lengths, so the same routine grows arrays from
		// addInstruction and shrinks them from the constructor.
		int cur = (size < curSize) ? size : curSize;
		System.arraycopy(byteCode, 0, byteArr, 0, cur);
		System.arraycopy(jumpAddress, 0, intArr, 0, cur);
		System.arraycopy(jump, 0, booleanArr, 0, cur);
		System.arraycopy(ident, 0, stringArr, 0, cur);
		System.arraycopy(immValue, 0, objectArr, 0, cur);
		byteCode = byteArr;
		jumpAddress = intArr;
		jump = booleanArr;
		ident = stringArr;
		immValue = objectArr;
		curSize = size;
	}

	// add instruction to byte code generation arrays
	void addInstruction(byte bc, int jumpAdd, boolean jmp, String id,
			Object imm) {
		// Arrays grow by INCREMENTSIZE one step at a time: the 16th instruction grows them from 15
		// to 20.
		if (curPos >= curSize) {
			setArraysSize(curSize + INCREMENTSIZE);
		}
		byteCode[curPos] = bc;
		jumpAddress[curPos] = jumpAdd;
		jump[curPos] = jmp;
		ident[curPos] = id;
		immValue[curPos++] = imm;
	}

	//
	// Some comparison and arithmetic expression tree transformation routines
	//

	// =, <>, >, >=, <, <=
	boolean isComparison(byte type) {
		return (17 == type) || (18 == type)
				|| (21 == type)
				|| (22 == type)
				|| (19 == type)
				|| (20 == type);
	}

	// logical negation of a comparison or of a boolean constant
	byte revComparison(byte type) {
		// Negates rather than mirrors: 17 and 18 swap, 19 pairs with 22, 20 with 21, and TRUE (44)
		// with FALSE (45). Any other type gives -1, so callers pass only comparisons or boolean
		// constants.
		byte r;
		switch (type) {
		case 17:
			r = 18;
			break;
		case 18:
			r = 17;
			break;
		case 19:
			r = 22;
			break;
		case 20:
			r = 21;
			break;
		case 21:
			r = 20;
			break;
		case 22:
			r = 19;
			break;
		case 44:
			r = 45;
			break;
		case 45:
			r = 44;
			break;
		default:
			r = -1;
		}
		return r;
	}

	byte revComparison(boolean invert, byte type) {
		return invert ? revComparison(type) : type;
	}

	//
	// Parsing routines grammar rules are following :
	//
	/****************************************
	 * <expresion>:: <or-term>
	 * <or-term>:: <and-term> { or <and-term> }*
	 * <and-term>:: <bool-comparison> { and <bool-comparison> }*
	 * <bool-comparison>:: <bool-term> { ( =, <> ) <bool-term> }
	 * <bool-term>:: not <bool-term> | <arithmetic-comparison> | (
	 * <expression> ) | id | true | false
	 * <arithmetic-comparison>:: <add-term> { ( <= , >=, <, >, = , <> ) <add-term}
	 * |
	 * id is null | id is not null | id between atithmeic-expr and
	 * arithmetic-expr |
	 * id not between atithmeic-expr and arithmetic-expr | id like 'like-expr' |
	 * id not like 'like-expr' | id escape escape_like | id not escape
	 * escape_like | id in ( list_in ) | id not in ( list_in )
	 * <add-term>:: <mul-term> { ( +, - ) <mul-term> }*
	 * <mul-or>:: <term> { ( *, / ) <term> }
	 * <term>:: long | string | double | id | ( <add-term> ) | +<term> |
	 * -<term> |
	 **************************************/

	ExpressionTree makeTree() throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		return orTerm(false);
	}

	ExpressionTree orTerm(boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		// A pending NOT is pushed down by De Morgan instead of being kept as a node. Under
		// notState this level builds AND, andTerm builds OR and leaf comparisons are negated, e.g.
		// NOT (a = 1 OR b = 2) parses as (a 18 1) AND (b 18 2).
		ExpressionTree tree;
		if (notState) {
			tree = new ExpressionTree((byte) 35); // AND
		} else {
			tree = new ExpressionTree((byte) 36); // OR
		}
		while (true) {
			ExpressionTree child = andTerm(notState);
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			if (res != 36) {
				et.pushBack();
				break;
			}
		}
		// A level with one operand returns that operand itself, so AND and OR nodes always have at
		// least two children, which compileOr and compileAnd need.
		if (tree.numChilds() == 1) {
			tree = tree.getFirstChild();
		}
		return tree;
	}

	ExpressionTree andTerm(boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		ExpressionTree tree;
		if (notState) {
			tree = new ExpressionTree((byte) 36); // OR
		} else {
			tree = new ExpressionTree((byte) 35); // AND
		}
		while (true) {
			ExpressionTree child = boolComparison(notState);
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			if (res != 35) {
				et.pushBack();
				break;
			}
		}
		if (tree.numChilds() == 1) {
			tree = tree.getFirstChild();
		}
		return tree;
	}

	ExpressionTree boolComparison(boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		// At most one = or <> is taken here. Under NOT both operands arrive negated and the
		// operator is flipped: NOT (p = q) becomes (NOT p) <> (NOT q), which has the same truth
		// value.
		ExpressionTree left = boolTerm(notState);
		byte res = -1;
		if (et.hasMoreTokens()) {
			res = et.nextToken();
			if (res == 17 || res == 18) { // = or <>
				ExpressionTree right = boolTerm(notState);
				ExpressionTree node = new ExpressionTree(revComparison(
						notState, res));
				node.addChild(left);
				node.addChild(right);
				left = node;
			} else {
				et.pushBack();
			}
		}
		return left;
	}

	ExpressionTree boolTerm(boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		ExpressionTree tree = null;
		byte res = -1;
		if (et.hasMoreTokens()) {
			res = et.nextToken();
		} else {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		if (res == 37) { // NOT
			return boolComparison(!notState);
		} else {
			et.pushBack();
		}

		// An arithmetic operand is tried first. If that throws InvalidSelectorException, the
		// position is rewound and the term is read as '(' expression ')', a string literal or
		// TRUE/FALSE. ExpressionTokenizerErrorException is not caught here and ends parsing.
		int savePos = et.getCurrentPosition(); // save current parse pointer
		ExpressionTree operand = null;
		try {
			// compute first arithmetic term
			operand = addTerm(false);
			// savePos now marks the point just behind the operand, so the last fallback below can
			// rewind there.
			savePos = et.getCurrentPosition();
		} catch (InvalidSelectorException ex) { // no arithmetic expression
			et.setCurrentPosition(savePos); // restore current position
			res = et.nextToken(); // get next token , must be a left brace, a
									// string literal or a boolean constant
			switch (res) {
			case 31: // Left brace
				tree = orTerm(notState); // go to the top level of recursion
				if (et.hasMoreTokens()
						&& et.nextToken() == 32) { // the next token must be
													// the closing brace
					// that's ok do not do anything
				} else {
					et.pushBack();
					throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
							.getErrorMsg(" ) expected.") });
				}
				break;
			case 51: // if it's a string literal
				operand = new ExpressionTree((byte) 51);
				operand.setString(et.getCurToken());
				tree = stringComparison(operand, notState);
				break;
			default: {
				if (res == 44
						|| res == 45) { // TRUE or FALSE
					tree = new ExpressionTree(revComparison(notState, res));
				} else {
					et.pushBack();
					throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
							.getErrorMsg("'(' expected") });
				}
			}
			}
			return tree;
		}
		// an arithmetic term has been parsed ; a plain identifier may be
		// followed by IS, LIKE, IN, BETWEEN or a comparison
		if (operand.getType() == 46
				&& operand.getSign() == -1) {
			// Only a plain identifier (sign -1, no unary sign, not part of a larger expression)
			// may take IS, LIKE, IN, a string comparison or stand alone. The alternatives are
			// tried in this order, and a failing one must leave the position where it started. For
			// example, a = 'x' fails as arithmetic and then succeeds as a string comparison.
			try { // check if we have id is null , id like , id between or id in
					// statement ....
				tree = inLikeIsCheck(operand, notState);
			} catch (InvalidSelectorException ex) {
				try { // if the next token is not something like above , then we
						// have some arithmetic expression
					tree = arithmeticComparison(operand, notState);
				} catch (InvalidSelectorException ex2) {
					try { // if this is not arithmetic expression, then we have
							// to try a string comparison
						tree = stringComparison(operand, notState);
					} catch (InvalidSelectorException ex3) {
						// the identifier alone is used as a boolean value
						et.setCurrentPosition(savePos);
						// Bare identifier used as a boolean: sub-type 37 marks it negated and
						// compiles to instruction 26 instead of 25.
						tree = operand;
						if (notState) {
							tree.setSubType((byte) 37);
						} else {
							tree.setSubType((byte) -1);
						}
					}
				}
			}
		} else {
			// Any other operand (number, signed identifier or expression) must be followed by a
			// comparison or BETWEEN.
			tree = arithmeticComparison(operand, notState);
		}
		return tree;
	}

	ExpressionTree stringComparison(ExpressionTree operand, boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		int savePos = et.getCurrentPosition();
		byte res = et.nextToken();
		if (res == 17 || res == 18) {
			res = revComparison(notState, res);
		} else {
			et.pushBack();
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("= or <> Expected.") });
		}
		// current token is a comparison
		ExpressionTree tree = new ExpressionTree(res);
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		res = et.nextToken();
		ExpressionTree node = null;
		// The identifier is always stored as the first child, whichever side it was written on,
		// e.g. 'x' = a is stored as (a, 'x'), because sub-type 54 reads the first child as the
		// name.
		if (res == 46) { // identifier
			node = new ExpressionTree(res);
			node.setSign((byte) -1); // a plain identifier, as sub-type 54 needs
			node.setString(et.getCurToken());
			tree.addChild(node);
			tree.addChild(operand);
		} else if (res == 51) { // string literal
			if (operand.getType() == 51) {
				boolean equal = operand.getString().equals(et.getCurToken());
				if (equal == (tree.getType() == 17)) {
					tree = new ExpressionTree((byte) 44);
				} else {
					tree = new ExpressionTree((byte) 45);
				}
			} else {
				tree.addChild(operand);
				node = new ExpressionTree((byte) 51);
				node.setString(et.getCurToken());
				tree.addChild(node);
			}
		} else {
			et.setCurrentPosition(savePos);
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("String literal expected.") });
		}
		return tree;
	}

	ExpressionTree inLikeIsCheck(ExpressionTree operand, boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		// Failures before LIKE or IN is committed rewind to savePos and throw
		// InvalidSelectorException, so boolTerm can try the next alternative. Errors after LIKE or
		// IN are ExpressionTokenizerErrorException and end parsing.
		int savePos = et.getCurrentPosition();
		int res = et.nextToken();
		if (res == 41) { // IS
			if (!et.hasMoreTokens()) {
				et.setCurrentPosition(savePos);
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Unexpected end of selector.") });
			}
			res = et.nextToken();
			if (res == 37) { // NOT
				// IS NOT toggles rather than sets, so NOT a IS NOT NULL yields a 17 comparison,
				// the same as a IS NULL.
				notState = !notState;
				if (!et.hasMoreTokens()) {
					et.setCurrentPosition(savePos);
					throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
							.getErrorMsg("Unexpected end of selector.") });
				}
				res = et.nextToken();
			}
			if (res == 42) { // id is null
				ExpressionTree tree = null;
				if (notState) {
					tree = new ExpressionTree((byte) 18);
				} else {
					tree = new ExpressionTree((byte) 17);
				}
				tree.addChild(operand);
				tree.addChild(new ExpressionTree((byte) 42));
				return tree;
			} else { // error , just return to previous position
				et.setCurrentPosition(savePos);
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("NULL expected.") });
			}
		}
		if (res == 37) { // NOT
			notState = !notState;
			if (!et.hasMoreTokens()) {
				et.setCurrentPosition(savePos);
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Unexpected end of selector") });
			}
			res = et.nextToken();
		}
		if (res == 23) { // id like
			if (et.nextToken() != 51) {
				throw new ExpressionTokenizerErrorException(
						et
								.getErrorMsg("String literal expected after LIKE"));
			}
			ExpressionTree tree = null;
			if (notState) {
				tree = new ExpressionTree((byte) 24);
			} else {
				tree = new ExpressionTree((byte) 23);
			}
			tree.addChild(operand);
			String pattern = et.getCurToken();
			// pattern is read , now check if the escape is specified
			if (et.hasMoreTokens()) {
				if (et.nextToken() == 53) { // escape is specified
					// get the escape string
					if (et.nextToken() != 51) {
						throw new ExpressionTokenizerErrorException(
								et
										.getErrorMsg("Stirng literal expected after ESCAPE"));
					}
					String escToken = et.getCurToken();
					if (escToken.length() != 1) {
						throw new ExpressionTokenizerErrorException(
								et
										.getErrorMsg("Escape string must be just a character"));
					}
					char esc = escToken.charAt(0); // the escape character
					// modify pattern
					int i = 0;
					// '%' becomes '*' and '_' becomes '?'. A character after the escape is copied
					// as it is and the escape itself is dropped, e.g. 'a\%b%' with escape '\'
					// becomes 'a%b*'. An escape as the last character is logged and dropped.
					String result = "";
					while (pattern.length() > i) {
						int k = pattern.indexOf(esc, i);
						if (k == -1) {
							result += pattern.substring(i, pattern.length())
									.replace('%', '*').replace('_', '?');
							i = pattern.length();
						} else {
							result += pattern.substring(i, k).replace('%', '*')
									.replace('_', '?');
							try {
								result += pattern.charAt(k + 1);
							} catch (Exception ex) { // escape character at the end of the pattern
								logger.warningT(tracer, "inLikeIsCheck", "Unexpected exception was thrown " + ex.getMessage());
								LoggingHelper.traceThrowable(400, tracer, "inLikeIsCheck", ex);
							}
							// Skips the escape and the character it protects.
							i = k + 2;
						}
					}
					pattern = result;
				} else { // no escape if found ....
					et.pushBack(); // push back read token
					pattern = pattern.replace('%', '*').replace('_', '?');
				}
			} else { // no escape found
				pattern = pattern.replace('%', '*').replace('_', '?');
			}
			ExpressionTree literal = new ExpressionTree((byte) 51);
			literal.setString(pattern);
			tree.addChild(literal);
			return tree;
		}
		// id in ( 'literal' , ... ) : read string literals till the right brace
		if (res == 43) {
			boolean endFlag = true;
			if (et.nextToken() != 31) {
				throw new ExpressionTokenizerErrorException(
						et.getErrorMsg("'(' expected after IN."));
			}
			// x IN ('a', 'b') becomes an OR of (x 17 'a') and (x 17 'b'); NOT IN becomes an AND of
			// 18 comparisons. The list needs at least one literal, and every item must be a
			// string.
			ExpressionTree tree = null;
			byte operation;
			if (notState) {
				tree = new ExpressionTree((byte) 35);
				operation = 18;
			} else {
				tree = new ExpressionTree((byte) 36);
				operation = 17;
			}
			do {
				if (et.nextToken() != 51) {
					throw new ExpressionTokenizerErrorException(
							et.getErrorMsg("String literal expected."));
				}
				ExpressionTree comparison = new ExpressionTree(operation);
				comparison.addChild(operand);
				ExpressionTree literal = new ExpressionTree(
						(byte) 51);
				literal.setString(et.getCurToken());
				comparison.addChild(literal);
				tree.addChild(comparison);
				res = et.nextToken();
				if (res == 32) {
					endFlag = false;
				} else {
					if (res == 52) {
						// just continue ...
					} else {
						throw new ExpressionTokenizerErrorException(
								et.getErrorMsg("',' expected."));
					}
				}
			} while (endFlag);
			return tree;
		}
		// NOT followed by anything but LIKE or IN is rewound here, so NOT BETWEEN is read again by
		// arithmeticComparison.
		et.setCurrentPosition(savePos);
		throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION,
				new Object[] { "Doesn't matter the message" });
	}

	ExpressionTree arithmeticComparison(ExpressionTree operand, boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		// now we have parsed arithmetic expression , now check for comparison
		// terminal
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of file.") });
		}
		int savePos = et.getCurrentPosition();
		byte res = et.nextToken();
		if (isComparison(res)) { // the second operand is
			// arithmetic
			ExpressionTree right = null;
			try {
				right = addTerm(false);
			} catch (InvalidSelectorException ex) {
				// Rewinds to before the operator so boolTerm can retry the same tokens as a string
				// comparison.
				et.setCurrentPosition(savePos);
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Invalid comparison.") });
			}
			ExpressionTree tree = new ExpressionTree(revComparison(notState,
					res));
			tree.addChild(operand);
			tree.addChild(right);
			return tree;
		}
		if (res == 37) { // NOT
			notState = !notState;
			if (!et.hasMoreTokens()) {
				et.pushBack();
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Unexpected end of file") });
			}
			res = et.nextToken();
		}
		if (res == 40) { // some between or not between
			ExpressionTree firstExpr = null;
			ExpressionTree secondExpr = null;
			try { // some between expression has been parsed , now pick two
					// more elements
				firstExpr = addTerm(false);
				if (et.nextToken() != 35) {
					throw new ExpressionTokenizerErrorException(
							et.getErrorMsg("Missing AND in BETWEEN."));
				}
				secondExpr = addTerm(false);
			} catch (InvalidSelectorException ex) {
				throw new ExpressionTokenizerErrorException(
						et
								.getErrorMsg("Invalid arithmetic expretion in BETWEEN."));
			}
			byte outerOp;
			byte firstOp;
			byte secondOp;
			// x BETWEEN lo AND hi becomes (x 20 lo) AND (x 22 hi). NOT BETWEEN uses their
			// negations 21 and 19 under OR, by De Morgan. Only the first AND belongs to BETWEEN,
			// since AND is not an arithmetic operator and ends each bound.
			if (notState) {
				outerOp = 36;
				firstOp = 21;
				secondOp = 19;
			} else {
				outerOp = 35;
				firstOp = 20;
				secondOp = 22;
			}
			// make a tree
			ExpressionTree tree = new ExpressionTree(outerOp);
			ExpressionTree afirst = new ExpressionTree(firstOp);
			afirst.addChild(operand);
			afirst.addChild(firstExpr);
			ExpressionTree asecond = new ExpressionTree(secondOp);
			asecond.addChild(operand);
			asecond.addChild(secondExpr);
			tree.addChild(afirst);
			tree.addChild(asecond);
			return tree;
		} else {
			et.pushBack();
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Not an arithmetic expresion.") });
		}
	}

	ExpressionTree addTerm(boolean sign)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		// A child with sub-type 48 is subtracted by compileArithmetic; any other child is added.
		ExpressionTree tree = new ExpressionTree((byte) 47);
		boolean nextSign = false;
		while (true) {
			ExpressionTree child = mulTerm(sign);
			if (nextSign) { // modify sign if necessary
				if (child.getSubType() == 48) {
					child.setSubType((byte) 47);
				} else {
					child.setSubType((byte) 48);
				}
			}
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			if (res == 47) { // +
				nextSign = false;
			} else if (res == 48) { // -
				nextSign = true; // inverse the sign of current operand
			} else {
				et.pushBack();
				break;
			}
		}
		if (tree.numChilds() == 1) {
			tree = tree.getFirstChild();
		}
		return tree;
	}

	ExpressionTree mulTerm(boolean sign)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		// Each child's sub-type holds the operator joining it to the previous one: 49 multiply, 50
		// divide. The first child is always 49.
		ExpressionTree tree = new ExpressionTree((byte) 49);
		ExpressionTree child;
		boolean nextOp = false;
		while (true) {
			child = mnovTerm(sign && tree.numChilds() == 0);
			if (nextOp) {
				child.setSubType((byte) 50);
			} else {
				child.setSubType((byte) 49);
			}
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			if (res == 49) { // *
				nextOp = false;
			} else if (res == 50) { // /
				nextOp = true;
			} else {
				et.pushBack();
				break;
			}
		}
		if (tree.numChilds() == 1) {
			tree = tree.getFirstChild();
		}
		return tree;
	}

	ExpressionTree mnovTerm(boolean sign)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		ExpressionTree tr = null;
		int res = et.nextToken();
		// A sign on a number is folded into its value, and the node's sign is then 47.
		if (res == 34) { // double
			tr = new ExpressionTree((byte) 34);
			tr.setSign((byte) 47);
			double dbl = et.getDouble();
			if (sign) {
				tr.setDouble(-dbl);
			} else {
				tr.setDouble(dbl);
			}
			return tr;
		} else if (res == 33) { // long
			long lng = et.getLong();
			tr = new ExpressionTree((byte) 33);
			tr.setSign((byte) 47);
			if (sign) {
				tr.setLong(-lng);
			} else {
				tr.setLong(lng);
			}
			return tr;
		} else if (res == 46) { // identifier
			tr = new ExpressionTree((byte) 46);
			// An identifier records its sign instead: 48 when negated, -1 when written plain.
			if (sign) {
				tr.setSign((byte) 48);
			} else {
				tr.setSign((byte) -1);
			}
			tr.setString(et.getCurToken());
		} else if (res == 47) { // unary +
			tr = mnovTerm(sign);
			// Any unary sign takes an identifier off -1 (to 47 unless already 48), so it no longer
			// counts as a plain identifier in boolTerm.
			if (tr.getType() == 46) {
				if (tr.getSign() == 48) {
					// we have already something like unary - operation - i.e.
					// double negation
				} else {
					tr.setSign((byte) 47);
				}
			}
			return tr;
		} else if (res == 48) { // unary -
			tr = mnovTerm(!sign);
			if (tr.getType() == 46) {
				if (tr.getSign() == 48) {
					// we have already something like unary - operation - i.e.
					// double negation
				} else {
					tr.setSign((byte) 47);
				}
			}
			return tr;
		} else if (res == 31) { // left brace
			tr = addTerm(sign);
			if (et.hasMoreTokens()) {
				if (et.nextToken() != 32) { // the next token must be the
											// closing brace
					et.pushBack();
					throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
							.getErrorMsg("')' expected") });
				}
			} else {
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Unexpeced end of selector.") });
			}
		} else {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Invalid symbol in exprtion.") });
		}
		return tr;
	}

	//
	// Compilation routines
	//

	// compile OR expression
	void compileOr(ExpressionTree tree, boolean jumpIf, int jmpAddr) {
		// Every child but the last jumps with the flag true to the end of this OR, so the first
		// true child ends evaluation. The last child takes the caller's flag and target, so it
		// decides what the whole OR passes on. The placeholder is patched only after the last
		// child, when curPos is the first instruction after the OR.
		int nextAddr = curAddr++;
		ExpressionTree cur = tree.getFirstChild();
		while (tree.hasMoreChilds()) {
			compileTree(cur, true, nextAddr);
			cur = tree.getNextChild();
		}
		compileTree(cur, jumpIf, jmpAddr);
		changeAddresses(nextAddr, curPos);
	}

	// compile AND expression
	void compileAnd(ExpressionTree tree, boolean jumpIf, int jmpAddr) {
		// Mirror of compileOr: every child but the last jumps with the flag false to the end of
		// this AND, and only the last child carries the caller's jump.
		int nextAddr = curAddr++;
		ExpressionTree cur = tree.getFirstChild();
		while (tree.hasMoreChilds()) {
			compileTree(cur, false, nextAddr);
			cur = tree.getNextChild();
		}
		compileTree(cur, jumpIf, jmpAddr);
		changeAddresses(nextAddr, curPos);
	}

	// compile LIKE expression
	void compileLike(ExpressionTree tree, boolean jumpIf, int jmpAddr) {
		byte instr;
		if (tree.getType() == 23) {
			instr = 23;
		} else {
			instr = 24;
		}
		String identName = tree.getFirstChild().getString();
		String obj = tree.getNextChild().getString();
		addInstruction(instr, jmpAddr, jumpIf, identName, obj);
	}

	// compile comparison expression
	void compileComparison(ExpressionTree tree, boolean jumpIf, int jmpAddr) {
		String identName = null;
		Object obj = null;
		byte instr = 0;
		// The sub-type set by treeOptimizer selects the form: 54 identifier against a value, 55
		// computed expression against a constant, 56 identifier against identifier, 57 boolean
		// against boolean.
		switch (tree.getSubType()) {
		case 54:
			identName = tree.getFirstChild().getString();
			obj = tree.getNextChild().getObject();
			instr = tree.getType();
			addInstruction(instr, jmpAddr, jumpIf, identName, obj);
			break;
		case 55:
			instr = tree.getType();
			compileArithmetic(tree.getFirstChild());
			obj = tree.getNextChild().getObject();
			identName = " ";
			addInstruction(instr, jmpAddr, jumpIf, identName, obj);
			break;
		case 56:
			if (tree.getType() == 17) {
				instr = 27;
			} else {
				instr = 28;
			}
			identName = tree.getFirstChild().getString();
			obj = tree.getNextChild().getString();
			addInstruction(instr, jmpAddr, jumpIf, identName, obj);
			break;
		case 57:
			if (tree.getType() == 17) {
				instr = 29;
			} else {
				instr = 30;
			}
			// The 29 or 30 instruction comes first and carries this comparison's jump. Each
			// operand is then compiled by the one-argument compileTree as a complete sub-program,
			// with its own placeholder and, unless it is a constant, its own trailing 0.
			addInstruction(instr, jmpAddr, jumpIf, null, null);
			compileTree(tree.getFirstChild());
			compileTree(tree.getNextChild());
		}
	}

	// compile arithmetic expression
	void compileArithmetic(ExpressionTree tree) {
		byte nextOp;
		switch (tree.getType()) {
		case 46:
			if (tree.getSign() == 48) {
				addInstruction((byte) 15, 0, false, tree
						.getString(), null);
			} else {
				addInstruction((byte) 14, 0, false, tree
						.getString(), null);
			}
			break;
		case 33: {
			long lng = tree.getLong();
			if (tree.getSign() == 48) {
				lng = -lng;
			}
			addInstruction((byte) 16, 0, false, null,
					new Long(lng));
			break;
		}
		case 34: {
			double dbl = tree.getDouble();
			if (tree.getSign() == 48) {
				dbl = -dbl;
			}
			addInstruction((byte) 16, 0, false, null,
					new Double(dbl));
			break;
		}
		case 47: {
			compileArithmetic(tree.getFirstChild());
			ExpressionTree child;
			while (tree.hasMoreChilds()) {
				child = tree.getNextChild();
				if (child.getSubType() == 48) {
					nextOp = 5;
				} else {
					nextOp = 2;
				}
				if (child.getType() == 47
						|| child.getType() == 49) {
					compileArithmetic(child);
					// A nested sum or product is evaluated first, then combined with nextOp + 2.
					addInstruction((byte) (nextOp + 2), 0, false, null, null);
				} else if (child.getType() == 33) {
					long lng = child.getLong();
					if (child.getSign() == 48) {
						lng = -lng;
					}
					addInstruction(nextOp, 0, false, null, new Long(lng));
				} else if (child.getType() == 34) {
					double dbl = child.getDouble();
					if (child.getSign() == 48) {
						dbl = -dbl;
					}
					addInstruction(nextOp, 0, false, null, new Double(dbl));
				} else if (child.getType() == 46) {
					if (child.getSign() == 48) {
						// A negated identifier maps 2 to 5 and 5 to 2, since adding -x is
						// subtracting x. The increment then selects the identifier form, 3 or 6.
						nextOp = (byte) (7 - nextOp);
					}
					nextOp++;
					addInstruction(nextOp, 0, false, child.getString(), null);
				}
			}
			break;
		}
		case 49:
			compileArithmetic(tree.getFirstChild());
			ExpressionTree child;
			while (tree.hasMoreChilds()) {
				child = tree.getNextChild();
				if (child.getSubType() == 49) {
					nextOp = 8;
				} else {
					nextOp = 11;
				}
				if (child.getType() == 47
						|| child.getType() == 49) {
					compileArithmetic(child);
					addInstruction((byte) (nextOp + 2), 0, false, null, null);
				} else if (child.getType() == 33) {
					long lng = child.getLong();
					if (child.getSign() == 48) {
						lng = -lng;
					}
					addInstruction(nextOp, 0, false, null, new Long(lng));
				} else if (child.getType() == 34) {
					double dbl = child.getDouble();
					if (child.getSign() == 48) {
						dbl = -dbl;
					}
					addInstruction(nextOp, 0, false, null, new Double(dbl));
				} else if (child.getType() == 46) {
					if (child.getSign() == 48) {
						// A negated identifier has no multiply or divide form, so it is loaded
						// with 15 and combined like a nested expression.
						addInstruction((byte) 15, 0, false,
								child.getString(), null);
						addInstruction((byte) (nextOp + 2), 0, false, null,
								null);
					} else {
						nextOp++;
						addInstruction(nextOp, 0, false, child.getString(),
								null);
					}
				}
			}
			break;
		}
	}

	void compileTree(ExpressionTree tree, boolean jumpIf, int jmpAddr) {
		byte instr;
		if (isComparison(tree.getType())) {
			compileComparison(tree, jumpIf, jmpAddr);
		} else {
			switch (tree.getType()) {
			case 35: // AND
				compileAnd(tree, jumpIf, jmpAddr);
				break;
			case 36: // OR
				compileOr(tree, jumpIf, jmpAddr);
				break;
			case 23:
			case 24:
				compileLike(tree, jumpIf, jmpAddr);
				break;
			case 44: // TRUE
				// Constants carry no jump. After treeOptimizer they never sit inside AND or OR,
				// which depend on jumps.
				addInstruction((byte) 1, 0, false, null,
						new Boolean(true));
				break;
			case 45: // FALSE
				addInstruction((byte) 1, 0, false, null,
						new Boolean(false));
				break;
			case 46: // identifier used as boolean value
				if (tree.getSubType() == 37) {
					instr = 26;
				} else {
					instr = 25;
				}
				addInstruction(instr, jmpAddr, jumpIf, tree.getString(), null);
			}
		}
	}

	void compileTree(ExpressionTree tree) {

		// Jumps aimed at this placeholder are resolved before the trailing 0 instruction is added,
		// so they land on it. A tree that is only TRUE or FALSE compiles to a single instruction 1
		// with no trailing 0.
		int nextAddr = curAddr++;
		compileTree(tree, false, nextAddr);
		changeAddresses(nextAddr, curPos);
		int type = tree.getType();
		if (type == 44 || type == 45) {

		} else {
			addInstruction((byte) 0, 0, false, null, null);
		}

	}

	//
	// Tree rules optimization routines
	//
	// turn comparison ( a1 op a2 ) into ( ( a1 - a2 ) op 0 )
	ExpressionTree treeOptimizerSub(ExpressionTree tree) {
		// Example: (a + 1) compared with 3 becomes ((a + 1) - 3) compared with Long 0 under
		// sub-type 55. Setting a2's sub-type to 48 is what makes it subtracted.
		ExpressionTree a1 = tree.getFirstChild();
		ExpressionTree a2 = tree.getNextChild();
		a2.setSubType((byte) 48);
		ExpressionTree b = new ExpressionTree((byte) 47);
		b.addChild(a1);
		b.addChild(a2);

		ExpressionTree aa = new ExpressionTree(tree.getType(), tree
				.getSubType());
		aa.setSign(tree.getSign());
		ExpressionTree c = new ExpressionTree((byte) 33);
		c.setLong(0L);
		aa.addChild(b);
		aa.addChild(c);
		aa.setSubType((byte) 55);
		return aa;
	}

	// swap the operands of a comparison expression
	ExpressionTree treeOptimizerRevComparison(ExpressionTree tree) {
		// Unlike revComparison, this keeps the meaning for swapped operands: 19 and 21 trade
		// places, as do 20 and 22, while 17 and 18 stay. For example, (5 19 x) becomes (x 21 5),
		// putting the identifier first as sub-type 54 expects.
		ExpressionTree a2 = tree.getFirstChild();
		ExpressionTree a1 = tree.getNextChild();
		ExpressionTree aa = new ExpressionTree((byte) -1);
		aa.addChild(a1);
		aa.addChild(a2);

		byte type = tree.getType();

		if (type == 21) {
			type = 19;
		} else if (type == 19) {
			type = 21;
		} else if (type == 22) {
			type = 20;
		} else if (type == 20) {
			type = 22;
		}

		aa.setType(type);
		aa.setSubType((byte) 54);
		return aa;
	}

	// expression tree optimization routine
	ExpressionTree treeOptimizer(ExpressionTree tree) {

		byte type = tree.getType();
		if (isComparison(type)) {
			ExpressionTree a1 = tree.getFirstChild();
			ExpressionTree a2 = tree.getNextChild();
			switch (a1.getType()) {
			case 33:
			case 34:
				// A number compared with a plain identifier is swapped so the identifier is read
				// directly; anything else is computed as a subtraction.
				if (a2.getType() == 46 && a2.getSign() == -1) {
					tree = treeOptimizerRevComparison(tree);
				} else {
					tree = treeOptimizerSub(tree);
				}
				break;
			case 46:
				// A signed identifier cannot use sub-type 54 or 56, which read only the name and
				// would drop the sign, so it is computed as a subtraction.
				if (a1.getSign() != -1) {
					return treeOptimizerSub(tree);
				}
				int type2 = a2.getType();
				if (type2 == 46) {
					// Two plain identifiers compare directly (56) only for = and <>; other
					// operators between them become a subtraction.
					if (type == 17 || type == 18) {
						if (a2.getSign() == -1) {
							tree.setSubType((byte) 56);
						} else {
							tree = treeOptimizerSub(tree);
						}
					} else {
						return treeOptimizerSub(tree);
					}
					break;
				}
				// NULL, string, number and boolean constants on the right compare directly with
				// the identifier (54); an arithmetic right side is computed as a subtraction.
				if (type2 == 42) {
					tree.setSubType((byte) 54);
				} else if (type2 == 51
						|| type2 == 33
						|| type2 == 34) {
					tree.setSubType((byte) 54);
				} else if (type2 == 44
						|| type2 == 45) {
					tree.setSubType((byte) 54);
				} else {
					tree = treeOptimizerSub(tree);
				}
				break;
			case 36:
			case 35:
				// A boolean left operand makes a comparison of two booleans (57). a1 and a2 were
				// read before clear() empties the child list, and each is optimized before being
				// re-added.
				tree.setSubType((byte) 57);
				tree.clear();
				tree.addChild(treeOptimizer(a1));
				tree.addChild(treeOptimizer(a2));
				break;
			case 44:
			case 45:
				tree.setSubType((byte) 57);
				tree.clear();
				tree.addChild(treeOptimizer(a1));
				tree.addChild(treeOptimizer(a2));
				break;
			default:
				tree = treeOptimizerSub(tree);
			}
		} else {
			ExpressionTree c;
			ExpressionTree b;
			switch (tree.getType()) {
			case 35: // AND
				// A FALSE child makes the whole AND that FALSE node, and later children are not
				// optimized. TRUE children are dropped; with none left the result is TRUE, with
				// one left it is that child, e.g. (a = 1 AND TRUE) becomes just (a = 1).
				b = new ExpressionTree((byte) 35);
				c = tree.getFirstChild();
				c = treeOptimizer(c);
				type = c.getType();
				if (type == 45) {
					return c;
				}
				if (type != 44) {
					b.addChild(c);
				}
				while (tree.hasMoreChilds()) {
					c = tree.getNextChild();
					c = treeOptimizer(c);
					type = c.getType();
					if (type == 45) {
						return c;
					}
					if (type != 44) {
						b.addChild(c);
					}
				}
				if (b.numChilds() == 1) {
					b = b.getFirstChild();
				} else if (b.numChilds() == 0) {
					b = new ExpressionTree((byte) 44);
				}
				return b;
			case 36: // OR
				// Mirror of AND: a TRUE child wins, FALSE children are dropped, and an OR with
				// none left is FALSE.
				b = new ExpressionTree((byte) 36);
				c = tree.getFirstChild();
				c = treeOptimizer(c);
				type = c.getType();
				if (type == 44) {
					return c;
				}
				if (type != 45) {
					b.addChild(c);
				}
				while (tree.hasMoreChilds()) {
					c = tree.getNextChild();
					c = treeOptimizer(c);
					type = c.getType();
					if (type == 44) {
						return c;
					}
					if (type != 45) {
						b.addChild(c);
					}
				}
				if (b.numChilds() == 1) {
					b = b.getFirstChild();
				} else if (b.numChilds() == 0) {
					b = new ExpressionTree((byte) 45);
				}
				return b;
			default:
				return tree;
			}
		}
		return tree;
	}

}
