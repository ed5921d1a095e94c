/*
 * Compiles a JMS message selector string into a flat instruction program held in parallel arrays.
 * The constructor runs three stages in a fixed order. First, a recursive-descent parser over an
 * ExpressionTokenizer builds an ExpressionTree, carrying any NOT down to the leaves by De Morgan's
 * rules and by reversing operators. Next, treeOptimizer folds TRUE and FALSE operands out of AND
 * and OR nodes and tags each comparison with the sub-type that selects its code form. Last, the
 * compile routines emit instructions whose jumps first target placeholder labels from curAddr and
 * are then patched to real positions. InvalidSelectorException does double duty: it reports bad
 * input, and inside the parser it backs out of one reading so the next can be tried.
 */
package com.sap.jms.server.destinationcontainer.messagequeue.selector;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.jms.server.exception.JMSExceptionEnum;
import com.sap.jms.server.exception.JMSServerInvalidSelectorException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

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

	/**
	 * Initial capacity of each of the five parallel instruction arrays; addInstruction grows them
	 * by INCREMENTSIZE, so a 16th instruction enlarges them from 15 to 20 slots.
	 */
	static final int STARTSIZE = 15; // start count of command arrays
	static final int INCREMENTSIZE = 5; // increment size of command arrays if
										// the selector is larger

	int curSize; // current size of command arrays.
	/**
	 * Index of the next free instruction slot, and also the count of instructions emitted so far;
	 * changeAddresses uses it as the real address that resolves a label.
	 */
	int curPos; // current write position .

	/**
	 * byteCode, jump, jumpAddress, ident and immValue are parallel arrays: entry i of each
	 * describes instruction i, so they are always grown, trimmed and written together, as
	 * setArraysSize and addInstruction do.
	 */
	byte byteCode[]; // byte codes of instructions.
	/**
	 * jump holds the jumpIf flag of a test instruction and jumpAddress its target, which starts as
	 * a placeholder label from curAddr and is overwritten with a real instruction index by
	 * changeAddresses; arithmetic and return instructions store false and 0.
	 */
	boolean jump[]; // if instructions End with jump 'jumpAddress' should point
					// to address to jump to.
	int jumpAddress[]; // address of command to jump
	/**
	 * ident holds the identifier an instruction reads (a single space for ARITHMETIC comparisons,
	 * null for loads of constants and returns); immValue holds its constant: a Long, Double or
	 * Boolean, a literal, a LIKE pattern, a second identifier name, or the right operand's object.
	 */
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

		// An empty selector yields a constant TRUE tree, which compiles to the single instruction
		// RETURNIMM(true).
		if (!et.hasMoreTokens()) { // if selector is empty
			tree = new ExpressionTree(Instructions.TRUE);
		} else {
			try {
				tree = makeTree(); // make parsing
			} catch (ExpressionTokenizerErrorException e) {
				// Tokenizer errors end up here, along with the ExpressionTokenizerErrorException
				// the parser throws once a LIKE, IN or BETWEEN form is committed; all are reported
				// as an invalid selector.
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { e.getMessage() });
			}
		}

		// makeTree stops at the first token that does not continue the grammar, so leftover input,
		// such as the ')' in a = 1), is rejected here.
		if (et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] {
					et.getErrorMsg("Unexpected symbol.") });
		}

		et = null;

		// compileComparison dispatches on the sub-type that treeOptimizer gives each comparison,
		// so this step must run before compiling.
		tree = treeOptimizer(tree); // make some optimization of the tree

		initArrays(); // initialize byte code generation arrays

		compileTree(tree); // actually compile the byte code

		// Trims the arrays to exactly curPos entries, dropping the unused growth slots.
		setArraysSize(curPos); // adjust the byte code generation arrays to the
								// required size ( remove free gaps)

		tree = null; // cleanup objects , because expression tree can be large .

	}

	// change some addresses in byte code generation array
	void changeAddresses(int nonReal, int real) {
		// Resolves a placeholder label: every instruction emitted so far that targets nonReal is
		// repointed to real. Each label comes from curAddr++, so labels are distinct and patching
		// one never touches another.
		for (int i = 0; i < curPos; i++) {
			if (jumpAddress[i] == nonReal) {
				jumpAddress[i] = real;
			}
		}
	}

	// initialize byte code generation arrays
	void initArrays() {
		// Resets the five arrays to STARTSIZE empty slots and the write position to 0; must run
		// before the first addInstruction.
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
		// Reallocates all five arrays at the new size and copies min(size, curSize) entries. This
		// serves both for growing (curSize + INCREMENTSIZE) and for the final trim to curPos.
		// Entries past the copied range start as 0, false or null.
		byte[] byteArr = new byte[size];
		int[] intArr = new int[size];
		boolean[] booleanArr = new boolean[size];
		String[] stringArr = new String[size];
		Object[] objectArr = new Object[size];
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
		// One growth step is enough because each call writes exactly one slot.
		if (curPos >= curSize) {
			setArraysSize(curSize + INCREMENTSIZE);
		}
		byteCode[curPos] = bc;
		jumpAddress[curPos] = jumpAdd;
		jump[curPos] = jmp;
		ident[curPos] = id;
		// curPos advances only after all five arrays are written, so the new instruction's address
		// is the value curPos had before the call.
		immValue[curPos++] = imm;
	}

	//
	// Some comparison and arithmetic expression tree transformation routines
	//

	// =, <>, >, >=, <, <=
	boolean isComparison(byte type) {
		// Recognizes comparison tokens while parsing and comparison nodes while optimizing and
		// compiling.
		return (Instructions.EQUAL == type) || (Instructions.NOTEQUAL == type)
				|| (Instructions.LESS == type)
				|| (Instructions.LESSEQUAL == type)
				|| (Instructions.GREATER == type)
				|| (Instructions.GREATEREQUAL == type);
	}

	// logical negation of a comparison or of a boolean constant
	byte revComparison(byte type) {
		// Returns the logical negation, not the mirror: GREATER becomes LESSEQUAL because NOT (a >
		// b) means a <= b. Swapping operands is treeOptimizerRevComparison's job. Any other type
		// yields -1.
		byte r;
		switch (type) {
		case Instructions.EQUAL:
			r = Instructions.NOTEQUAL;
			break;
		case Instructions.NOTEQUAL:
			r = Instructions.EQUAL;
			break;
		case Instructions.GREATER:
			r = Instructions.LESSEQUAL;
			break;
		case Instructions.GREATEREQUAL:
			r = Instructions.LESS;
			break;
		case Instructions.LESS:
			r = Instructions.GREATEREQUAL;
			break;
		case Instructions.LESSEQUAL:
			r = Instructions.GREATER;
			break;
		case Instructions.TRUE:
			r = Instructions.FALSE;
			break;
		case Instructions.FALSE:
			r = Instructions.TRUE;
			break;
		default:
			r = -1;
		}
		return r;
	}

	/**
	 * Applies the negation only when invert is set; the parser passes its notState flag so that an
	 * enclosing NOT is folded into the operator.
	 */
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
		// Parsing starts outside any NOT, with OR as the top level of the grammar.
		return orTerm(false);
	}

	/**
	 * Parses and-terms separated by OR. Under notState the node becomes AND and each child is
	 * parsed negated, so NOT (a = 1 OR b = 2) yields AND(a <> 1, b <> 2). A node with a single
	 * child is replaced by that child.
	 */
	ExpressionTree orTerm(boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		ExpressionTree tree;
		if (notState) {
			tree = new ExpressionTree(Instructions.AND);
		} else {
			tree = new ExpressionTree(Instructions.OR);
		}
		while (true) {
			ExpressionTree child = andTerm(notState);
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			// Any token other than OR is returned to the tokenizer for the callers to examine.
			if (res != Instructions.OR) {
				et.pushBack();
				break;
			}
		}
		if (tree.numChilds() == 1) {
			tree = tree.getFirstChild();
		}
		return tree;
	}

	/**
	 * Mirror of orTerm one level down: comparisons joined by AND, turned into an OR with negated
	 * children under notState.
	 */
	ExpressionTree andTerm(boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		ExpressionTree tree;
		if (notState) {
			tree = new ExpressionTree(Instructions.OR);
		} else {
			tree = new ExpressionTree(Instructions.AND);
		}
		while (true) {
			ExpressionTree child = boolComparison(notState);
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			if (res != Instructions.AND) {
				et.pushBack();
				break;
			}
		}
		if (tree.numChilds() == 1) {
			tree = tree.getFirstChild();
		}
		return tree;
	}

	/**
	 * Parses one boolean term, optionally compared with a second by = or <>; there is no loop, so
	 * at most one such comparison is taken. Under notState both operands are parsed negated and
	 * the operator is reversed. Since (NOT x) <> (NOT y) holds exactly when x = y fails, the whole
	 * comparison comes out negated.
	 */
	ExpressionTree boolComparison(boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		ExpressionTree left = boolTerm(notState);
		byte res = -1;
		if (et.hasMoreTokens()) {
			res = et.nextToken();
			if (res == Instructions.EQUAL || res == Instructions.NOTEQUAL) { // = or <>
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

	/**
	 * Parses one operand by trying readings in order, rewinding the tokenizer between them. A
	 * leading NOT flips notState. Otherwise an arithmetic term is tried first; only if it fails is
	 * the input read as a bracketed boolean expression, a string literal, or TRUE/FALSE. So (a +
	 * 1) > 2 succeeds as arithmetic, while (a = 1) fails at '=' where ')' is expected; the
	 * position is then restored and the brackets are parsed through orTerm.
	 */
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
		// NOT binds to the following boolean comparison only, so in NOT a = 1 AND b = 2 just a = 1
		// is negated, becoming a <> 1.
		if (res == Instructions.NOT) {
			return boolComparison(!notState);
		} else {
			et.pushBack();
		}

		int savePos = et.getCurrentPosition(); // save current parse pointer
		ExpressionTree operand = null;
		try {
			// compute first arithmetic term
			operand = addTerm(false);
			// After a successful arithmetic parse, savePos moves past the operand, so the
			// identifier fallback below undoes only the failed continuation attempts.
			savePos = et.getCurrentPosition();
		} catch (InvalidSelectorException ex) { // no arithmetic expression
			// Only InvalidSelectorException leads here; an ExpressionTokenizerErrorException from
			// addTerm propagates to the constructor.
			et.setCurrentPosition(savePos); // restore current position
			res = et.nextToken(); // get next token , must be a left brace, a
									// string literal or a boolean constant
			switch (res) {
			case Instructions.LBRACKET: // Left brace
				tree = orTerm(notState); // go to the top level of recursion
				if (et.hasMoreTokens()
						&& et.nextToken() == Instructions.RBRACKET) { // the next token must be
													// the closing brace
					// that's ok do not do anything
				} else {
					et.pushBack();
					throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
							.getErrorMsg(" ) expected.") });
				}
				break;
			// A string literal can only start a string comparison, such as 'x' = a or 'x' = 'y'.
			case Instructions.STRINGLITERAL: // if it's a string literal
				operand = new ExpressionTree(Instructions.STRINGLITERAL);
				operand.setString(et.getCurToken());
				tree = stringComparison(operand, notState);
				break;
			default: {
				if (res == Instructions.TRUE
						|| res == Instructions.FALSE) { // TRUE or FALSE
					// Under NOT the constant itself is flipped, so NOT TRUE becomes FALSE.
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
		if (operand.getType() == Instructions.IDENTIFIER
				&& operand.getSign() == -1) {
			// Only a plain identifier (sign -1, nothing arithmetic around it) may take the IS,
			// LIKE and IN forms, a string comparison, or bare boolean use. Each
			// InvalidSelectorException moves on to the next attempt. For a = 'x',
			// arithmeticComparison reads '=' but fails on the literal, rewinds to before '=' and
			// throws, so stringComparison then succeeds.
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
						// The sub-type records the negation for compileTree, which emits
						// LOADBOOLIDENTNEG for NOT and LOADBOOLIDENT for -1.
						tree = operand;
						if (notState) {
							tree.setSubType(Instructions.NOT);
						} else {
							tree.setSubType((byte) -1);
						}
					}
				}
			}
		} else {
			// Numbers, signed identifiers and compound expressions can only start an arithmetic
			// comparison or a BETWEEN.
			tree = arithmeticComparison(operand, notState);
		}
		return tree;
	}

	/**
	 * Parses = or <> followed by an identifier or literal, after an operand that is an identifier
	 * or literal. A right-hand identifier becomes the first child and the operand the second, so
	 * the identifier always leads, as treeOptimizer needs to tag the node SIMPLECOMPARISON or
	 * IDENTCOMPARISON. Two literals are compared now and folded into TRUE or FALSE.
	 */
	ExpressionTree stringComparison(ExpressionTree operand, boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		// Kept so that a right side that is neither identifier nor literal can rewind to before
		// the operator, letting the caller's next attempt see the same input.
		int savePos = et.getCurrentPosition();
		byte res = et.nextToken();
		if (res == Instructions.EQUAL || res == Instructions.NOTEQUAL) {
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
		if (res == Instructions.IDENTIFIER) { // identifier
			node = new ExpressionTree(res);
			node.setSign((byte) -1); // a plain identifier, as sub-type 54 needs
			node.setString(et.getCurToken());
			tree.addChild(node);
			tree.addChild(operand);
		} else if (res == Instructions.STRINGLITERAL) { // string literal
			if (operand.getType() == Instructions.STRINGLITERAL) {
				// Folding example: 'a' = 'a' gives equal true and type EQUAL, hence TRUE; 'a' <>
				// 'a' gives FALSE. Under NOT the type is already NOTEQUAL here, so NOT 'a' = 'a'
				// also yields FALSE.
				boolean equal = operand.getString().equals(et.getCurToken());
				if (equal == (tree.getType() == Instructions.EQUAL)) {
					tree = new ExpressionTree(Instructions.TRUE);
				} else {
					tree = new ExpressionTree(Instructions.FALSE);
				}
			} else {
				tree.addChild(operand);
				node = new ExpressionTree(Instructions.STRINGLITERAL);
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

	/**
	 * Recognizes the forms that only follow a plain identifier: IS [NOT] NULL, [NOT] LIKE with
	 * optional ESCAPE, and [NOT] IN. If the next tokens start none of them, it rewinds to savePos
	 * and throws InvalidSelectorException so boolTerm tries another reading. Once LIKE or IN has
	 * been read, a malformed remainder throws ExpressionTokenizerErrorException, which boolTerm
	 * does not catch.
	 */
	ExpressionTree inLikeIsCheck(ExpressionTree operand, boolean notState)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		int savePos = et.getCurrentPosition();
		int res = et.nextToken();
		if (res == Instructions.IS) {
			if (!et.hasMoreTokens()) {
				et.setCurrentPosition(savePos);
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Unexpected end of selector.") });
			}
			res = et.nextToken();
			if (res == Instructions.NOT) {
				notState = !notState;
				if (!et.hasMoreTokens()) {
					et.setCurrentPosition(savePos);
					throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
							.getErrorMsg("Unexpected end of selector.") });
				}
				res = et.nextToken();
			}
			// IS NULL becomes EQUAL against a NULL node and IS NOT NULL a NOTEQUAL; an outer NOT
			// flips this again, so NOT a IS NOT NULL yields EQUAL.
			if (res == Instructions.NULL) { // id is null
				ExpressionTree tree = null;
				if (notState) {
					tree = new ExpressionTree(Instructions.NOTEQUAL);
				} else {
					tree = new ExpressionTree(Instructions.EQUAL);
				}
				tree.addChild(operand);
				tree.addChild(new ExpressionTree(Instructions.NULL));
				return tree;
			} else { // error , just return to previous position
				et.setCurrentPosition(savePos);
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("NULL expected.") });
			}
		}
		// This NOT belongs to NOT LIKE, NOT IN or NOT BETWEEN. If neither LIKE nor IN follows, the
		// rewind at the end lets arithmeticComparison read the NOT again for BETWEEN.
		if (res == Instructions.NOT) {
			notState = !notState;
			if (!et.hasMoreTokens()) {
				et.setCurrentPosition(savePos);
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Unexpected end of selector") });
			}
			res = et.nextToken();
		}
		if (res == Instructions.LIKE) { // id like
			if (et.nextToken() != Instructions.STRINGLITERAL) {
				throw new ExpressionTokenizerErrorException(
						et
								.getErrorMsg("String literal expected after LIKE"));
			}
			ExpressionTree tree = null;
			if (notState) {
				tree = new ExpressionTree(Instructions.NOTLIKE);
			} else {
				tree = new ExpressionTree(Instructions.LIKE);
			}
			tree.addChild(operand);
			// The SQL wildcards are rewritten for the LIKE instruction, % to * and _ to ?, so
			// 'ab%_' becomes 'ab*?'.
			String pattern = et.getCurToken();
			// pattern is read , now check if the escape is specified
			if (et.hasMoreTokens()) {
				if (et.nextToken() == Instructions.ESCAPE) { // escape is specified
					// get the escape string
					if (et.nextToken() != Instructions.STRINGLITERAL) {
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
					String result = "";
					// Each escape character is dropped and the character after it copied
					// unchanged, while the text between gets the wildcard rewrite. With escape
					// '\', the pattern '10\%_' becomes '10%?': k = 2, the '%' at index 3 is
					// copied, i becomes 4, then '_' is rewritten.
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
								// An escape as the last character has nothing to copy: charAt
								// throws StringIndexOutOfBoundsException, which is logged, and i =
								// k + 2 then ends the loop, so the trailing escape is simply
								// dropped.
								logger.warningT(tracer, "inLikeIsCheck", "Unexpected exception was thrown " + ex.getMessage());
								LoggingHelper.traceThrowable(Severity.WARNING, tracer, "inLikeIsCheck", ex);
							}
							i = k + 2;
						}
					}
					pattern = result;
				} else { // no escape if found ....
					// The token after the pattern was not ESCAPE, so it is returned for the
					// enclosing rules.
					et.pushBack(); // push back read token
					pattern = pattern.replace('%', '*').replace('_', '?');
				}
			} else { // no escape found
				pattern = pattern.replace('%', '*').replace('_', '?');
			}
			ExpressionTree literal = new ExpressionTree(Instructions.STRINGLITERAL);
			literal.setString(pattern);
			tree.addChild(literal);
			return tree;
		}
		// id in ( 'literal' , ... ) : read string literals till the right brace
		if (res == Instructions.IN) {
			boolean endFlag = true;
			if (et.nextToken() != Instructions.LBRACKET) {
				throw new ExpressionTokenizerErrorException(
						et.getErrorMsg("'(' expected after IN."));
			}
			ExpressionTree tree = null;
			byte operation;
			// IN becomes an OR of EQUAL comparisons and NOT IN an AND of NOTEQUAL ones; c IN ('x',
			// 'y') yields OR(c = 'x', c = 'y'), with every comparison sharing the operand node. An
			// empty list is rejected because a literal must follow the bracket, and a one-element
			// list leaves a one-child node that treeOptimizer collapses.
			if (notState) {
				tree = new ExpressionTree(Instructions.AND);
				operation = Instructions.NOTEQUAL;
			} else {
				tree = new ExpressionTree(Instructions.OR);
				operation = Instructions.EQUAL;
			}
			do {
				if (et.nextToken() != Instructions.STRINGLITERAL) {
					throw new ExpressionTokenizerErrorException(
							et.getErrorMsg("String literal expected."));
				}
				ExpressionTree comparison = new ExpressionTree(operation);
				comparison.addChild(operand);
				ExpressionTree literal = new ExpressionTree(
						Instructions.STRINGLITERAL);
				literal.setString(et.getCurToken());
				comparison.addChild(literal);
				tree.addChild(comparison);
				res = et.nextToken();
				if (res == Instructions.RBRACKET) {
					endFlag = false;
				} else {
					if (res == Instructions.COMMA) {
						// just continue ...
					} else {
						throw new ExpressionTokenizerErrorException(
								et.getErrorMsg("',' expected."));
					}
				}
			} while (endFlag);
			return tree;
		}
		// None of the forms matched: rewind and throw. The message is never shown, because
		// boolTerm catches the exception and tries the next reading.
		et.setCurrentPosition(savePos);
		throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION,
				new Object[] { "Doesn't matter the message" });
	}

	/**
	 * Completes an arithmetic operand with a comparison operator and a second arithmetic term, or
	 * with [NOT] BETWEEN lo AND hi; notState is folded into the operator by revComparison. If the
	 * operator is found but the right side is not arithmetic, the position is rewound to before
	 * the operator so stringComparison can retry it.
	 */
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
		if (res == Instructions.NOT) {
			notState = !notState;
			if (!et.hasMoreTokens()) {
				et.pushBack();
				throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
						.getErrorMsg("Unexpected end of file") });
			}
			res = et.nextToken();
		}
		if (res == Instructions.BETWEEN) { // some between or not between
			ExpressionTree firstExpr = null;
			ExpressionTree secondExpr = null;
			try { // some between expression has been parsed , now pick two
					// more elements
				firstExpr = addTerm(false);
				// addTerm stops at AND, which is neither + nor -, and pushes it back; the token
				// read here must therefore be the AND separating the bounds, so it is never taken
				// as a logical AND.
				if (et.nextToken() != Instructions.AND) {
					throw new ExpressionTokenizerErrorException(
							et.getErrorMsg("Missing AND in BETWEEN."));
				}
				secondExpr = addTerm(false);
			} catch (InvalidSelectorException ex) {
				// Once BETWEEN is read, a bad bound is a hard error rather than a reason to try
				// another reading.
				throw new ExpressionTokenizerErrorException(
						et
								.getErrorMsg("Invalid arithmetic expretion in BETWEEN."));
			}
			byte outerOp;
			byte firstOp;
			byte secondOp;
			// BETWEEN expands to AND(x >= lo, x <= hi) and NOT BETWEEN to OR(x < lo, x > hi), so x
			// BETWEEN 1 AND 5 gives AND(x >= 1, x <= 5); both comparisons share the operand node.
			if (notState) {
				outerOp = Instructions.OR;
				firstOp = Instructions.LESS;
				secondOp = Instructions.GREATER;
			} else {
				outerOp = Instructions.AND;
				firstOp = Instructions.GREATEREQUAL;
				secondOp = Instructions.LESSEQUAL;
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

	/**
	 * Parses summands separated by + or - into a PLUS node. A subtracted summand is marked by
	 * sub-type MINUS rather than a separate node, and a single summand is returned on its own. The
	 * sign flag, set under a unary minus, goes to every summand and mulTerm applies it to each
	 * first factor, so -(a - b) becomes (-a) - (-b).
	 */
	ExpressionTree addTerm(boolean sign)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		ExpressionTree tree = new ExpressionTree(Instructions.PLUS);
		boolean nextSign = false;
		while (true) {
			ExpressionTree child = mulTerm(sign);
			if (nextSign) { // modify sign if necessary
				if (child.getSubType() == Instructions.MINUS) {
					child.setSubType(Instructions.PLUS);
				} else {
					child.setSubType(Instructions.MINUS);
				}
			}
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			if (res == Instructions.PLUS) { // +
				nextSign = false;
			} else if (res == Instructions.MINUS) { // -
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

	/**
	 * Parses factors separated by * or / into a MULTIPY node; each child's sub-type records the
	 * operator before it, and the first child gets MULTIPY. Only the first factor receives the
	 * sign, since -(a * b) equals (-a) * b.
	 */
	ExpressionTree mulTerm(boolean sign)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		ExpressionTree tree = new ExpressionTree(Instructions.MULTIPY);
		ExpressionTree child;
		boolean nextOp = false;
		while (true) {
			child = mnovTerm(sign && tree.numChilds() == 0);
			if (nextOp) {
				child.setSubType(Instructions.DIVIDE);
			} else {
				child.setSubType(Instructions.MULTIPY);
			}
			tree.addChild(child);
			if (!et.hasMoreTokens()) {
				break;
			}
			int res = et.nextToken();
			if (res == Instructions.MULTIPY) { // *
				nextOp = false;
			} else if (res == Instructions.DIVIDE) { // /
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

	/**
	 * Parses one factor. Number literals carry the sign in their value and get sign PLUS.
	 * Identifiers record it in their sign field: MINUS when negated, -1 when written plainly. Only
	 * the -1 mark admits IS, LIKE, IN, string comparison and bare boolean use, and the optimizer's
	 * SIMPLECOMPARISON and IDENTCOMPARISON forms.
	 */
	ExpressionTree mnovTerm(boolean sign)
			throws ExpressionTokenizerErrorException,
			InvalidSelectorException {
		if (!et.hasMoreTokens()) {
			throw new JMSServerInvalidSelectorException(JMSExceptionEnum.SELECTOR_EXCEPTION, new Object[] { et
					.getErrorMsg("Unexpected end of selector.") });
		}
		ExpressionTree tr = null;
		int res = et.nextToken();
		if (res == Instructions.DOUBLE) { // double
			tr = new ExpressionTree(Instructions.DOUBLE);
			tr.setSign(Instructions.PLUS);
			double dbl = et.getDouble();
			if (sign) {
				tr.setDouble(-dbl);
			} else {
				tr.setDouble(dbl);
			}
			return tr;
		} else if (res == Instructions.INTEGER) { // long
			long lng = et.getLong();
			tr = new ExpressionTree(Instructions.INTEGER);
			tr.setSign(Instructions.PLUS);
			if (sign) {
				tr.setLong(-lng);
			} else {
				tr.setLong(lng);
			}
			return tr;
		} else if (res == Instructions.IDENTIFIER) { // identifier
			tr = new ExpressionTree(Instructions.IDENTIFIER);
			if (sign) {
				tr.setSign(Instructions.MINUS);
			} else {
				tr.setSign((byte) -1);
			}
			tr.setString(et.getCurToken());
		} else if (res == Instructions.PLUS) { // unary +
			tr = mnovTerm(sign);
			// An identifier behind a unary sign that is not negated gets sign PLUS, so +a and - -a
			// count as signed rather than plain identifiers.
			if (tr.getType() == Instructions.IDENTIFIER) {
				if (tr.getSign() == Instructions.MINUS) {
					// we have already something like unary - operation - i.e.
					// double negation
				} else {
					tr.setSign(Instructions.PLUS);
				}
			}
			return tr;
		} else if (res == Instructions.MINUS) { // unary -
			// Unary minus flips the sign flag for its operand, so two minuses cancel.
			tr = mnovTerm(!sign);
			if (tr.getType() == Instructions.IDENTIFIER) {
				if (tr.getSign() == Instructions.MINUS) {
					// we have already something like unary - operation - i.e.
					// double negation
				} else {
					tr.setSign(Instructions.PLUS);
				}
			}
			return tr;
		} else if (res == Instructions.LBRACKET) { // left brace
			// The sign reaches every summand inside the brackets through addTerm.
			tr = addTerm(sign);
			if (et.hasMoreTokens()) {
				if (et.nextToken() != Instructions.RBRACKET) { // the next token must be the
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
		// Every child before the last gets jump flag true and a fresh label for the end of the OR.
		// The last child inherits the caller's flag and target, and the label is then resolved to
		// curPos, right after the OR. For the selector a = 1 OR b = 2, compileTree takes label
		// 10000 and compileOr 10001; a = 1 goes to slot 0 with (true, 10001), b = 2 to slot 1 with
		// (false, 10000). Both resolve to 2, where RETURNBOOLACC goes.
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
		// Same scheme as compileOr, with jump flag false on every child but the last, each
		// targeting the end of the AND.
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
		if (tree.getType() == Instructions.LIKE) {
			instr = Instructions.LIKE;
		} else {
			instr = Instructions.NOTLIKE;
		}
		// The first child is the identifier and the second the pattern already translated by
		// inLikeIsCheck; both go into one LIKE or NOTLIKE instruction.
		String identName = tree.getFirstChild().getString();
		String obj = tree.getNextChild().getString();
		addInstruction(instr, jmpAddr, jumpIf, identName, obj);
	}

	// compile comparison expression
	void compileComparison(ExpressionTree tree, boolean jumpIf, int jmpAddr) {
		String identName = null;
		Object obj = null;
		byte instr = 0;
		switch (tree.getSubType()) {
		// Identifier name in ident, the right operand's object as the constant, and the comparison
		// type itself as the opcode.
		case Instructions.SIMPLECOMPARISON:
			identName = tree.getFirstChild().getString();
			obj = tree.getNextChild().getObject();
			instr = tree.getType();
			addInstruction(instr, jmpAddr, jumpIf, identName, obj);
			break;
		case Instructions.ARITHMETIC:
			// The left side is the PLUS node built by treeOptimizerSub, so its instructions come
			// first; then a comparison whose constant is the 0 on the right and whose identifier
			// is a single space.
			instr = tree.getType();
			compileArithmetic(tree.getFirstChild());
			obj = tree.getNextChild().getObject();
			identName = " ";
			addInstruction(instr, jmpAddr, jumpIf, identName, obj);
			break;
		case Instructions.IDENTCOMPARISON:
			if (tree.getType() == Instructions.EQUAL) {
				// Two plain identifiers compared by = or <>; the second name goes into immValue.
				instr = Instructions.IDENTEQUAL;
			} else {
				instr = Instructions.IDENTNOTEQUAL;
			}
			identName = tree.getFirstChild().getString();
			obj = tree.getNextChild().getString();
			addInstruction(instr, jmpAddr, jumpIf, identName, obj);
			break;
		case Instructions.BOOLCOMPARISON:
			// The BOOLEQUAL or BOOLNOTEQUAL instruction comes first. Each operand is then compiled
			// as a separate program by the one-argument compileTree, with its own label and,
			// unless it is TRUE or FALSE, its own RETURNBOOLACC.
			if (tree.getType() == Instructions.EQUAL) {
				instr = Instructions.BOOLEQUAL;
			} else {
				instr = Instructions.BOOLNOTEQUAL;
			}
			addInstruction(instr, jmpAddr, jumpIf, null, null);
			compileTree(tree.getFirstChild());
			compileTree(tree.getNextChild());
		}
	}

	// compile arithmetic expression
	void compileArithmetic(ExpressionTree tree) {
		// Emits a load of the first operand, then one operate instruction per further operand.
		// Each operation is addressed by offsets from its immediate opcode (ADDIMM, SUBIMM,
		// MULIMM, DIVIMM). The opcode itself takes a Long or Double in immValue, +1 takes an
		// identifier name in ident, and +2 follows a nested sum or product compiled in full.
		byte nextOp;
		switch (tree.getType()) {
		case Instructions.IDENTIFIER:
			if (tree.getSign() == Instructions.MINUS) {
				addInstruction(Instructions.LOADIDENTNEG, 0, false, tree
						.getString(), null);
			} else {
				addInstruction(Instructions.LOADIDENT, 0, false, tree
						.getString(), null);
			}
			break;
		case Instructions.INTEGER: {
			long lng = tree.getLong();
			if (tree.getSign() == Instructions.MINUS) {
				lng = -lng;
			}
			addInstruction(Instructions.LOAD, 0, false, null,
					new Long(lng));
			break;
		}
		case Instructions.DOUBLE: {
			double dbl = tree.getDouble();
			if (tree.getSign() == Instructions.MINUS) {
				dbl = -dbl;
			}
			addInstruction(Instructions.LOAD, 0, false, null,
					new Double(dbl));
			break;
		}
		case Instructions.PLUS: {
			// Trace for a + 1 > b, rewritten as ((a + 1) - b) > 0: the inner sum emits LOADIDENT a
			// and ADDIMM 1; b, marked MINUS and plain, then emits SUBIMM + 1 with ident b.
			compileArithmetic(tree.getFirstChild());
			ExpressionTree child;
			while (tree.hasMoreChilds()) {
				child = tree.getNextChild();
				if (child.getSubType() == Instructions.MINUS) {
					nextOp = Instructions.SUBIMM;
				} else {
					nextOp = Instructions.ADDIMM;
				}
				if (child.getType() == Instructions.PLUS
						|| child.getType() == Instructions.MULTIPY) {
					compileArithmetic(child);
					addInstruction((byte) (nextOp + 2), 0, false, null, null);
				} else if (child.getType() == Instructions.INTEGER) {
					long lng = child.getLong();
					if (child.getSign() == Instructions.MINUS) {
						lng = -lng;
					}
					addInstruction(nextOp, 0, false, null, new Long(lng));
				} else if (child.getType() == Instructions.DOUBLE) {
					double dbl = child.getDouble();
					if (child.getSign() == Instructions.MINUS) {
						dbl = -dbl;
					}
					addInstruction(nextOp, 0, false, null, new Double(dbl));
				} else if (child.getType() == Instructions.IDENTIFIER) {
					if (child.getSign() == Instructions.MINUS) {
						nextOp = (byte) (7 - nextOp);
					}
					nextOp++;
					addInstruction(nextOp, 0, false, child.getString(), null);
				}
			}
			break;
		}
		case Instructions.MULTIPY:
			compileArithmetic(tree.getFirstChild());
			ExpressionTree child;
			while (tree.hasMoreChilds()) {
				child = tree.getNextChild();
				if (child.getSubType() == Instructions.MULTIPY) {
					nextOp = Instructions.MULIMM;
				} else {
					nextOp = Instructions.DIVIMM;
				}
				if (child.getType() == Instructions.PLUS
						|| child.getType() == Instructions.MULTIPY) {
					compileArithmetic(child);
					addInstruction((byte) (nextOp + 2), 0, false, null, null);
				} else if (child.getType() == Instructions.INTEGER) {
					long lng = child.getLong();
					if (child.getSign() == Instructions.MINUS) {
						lng = -lng;
					}
					addInstruction(nextOp, 0, false, null, new Long(lng));
				} else if (child.getType() == Instructions.DOUBLE) {
					double dbl = child.getDouble();
					if (child.getSign() == Instructions.MINUS) {
						dbl = -dbl;
					}
					addInstruction(nextOp, 0, false, null, new Double(dbl));
				} else if (child.getType() == Instructions.IDENTIFIER) {
					if (child.getSign() == Instructions.MINUS) {
						// A negated identifier in a product is loaded with LOADIDENTNEG and
						// combined by the +2 form, as a computed subexpression would be.
						addInstruction(Instructions.LOADIDENTNEG, 0, false,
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

	/**
	 * Dispatches one node with the jump flag and target given by the enclosing AND or OR, or by
	 * the top-level call. TRUE and FALSE emit a RETURNIMM carrying the constant and ignore the
	 * jump arguments.
	 */
	void compileTree(ExpressionTree tree, boolean jumpIf, int jmpAddr) {
		byte instr;
		if (isComparison(tree.getType())) {
			compileComparison(tree, jumpIf, jmpAddr);
		} else {
			switch (tree.getType()) {
			case Instructions.AND:
				compileAnd(tree, jumpIf, jmpAddr);
				break;
			case Instructions.OR:
				compileOr(tree, jumpIf, jmpAddr);
				break;
			case Instructions.LIKE:
			case Instructions.NOTLIKE:
				compileLike(tree, jumpIf, jmpAddr);
				break;
			case Instructions.TRUE:
				addInstruction(Instructions.RETURNIMM, 0, false, null,
						new Boolean(true));
				break;
			case Instructions.FALSE:
				addInstruction(Instructions.RETURNIMM, 0, false, null,
						new Boolean(false));
				break;
			case Instructions.IDENTIFIER: // identifier used as boolean value
				if (tree.getSubType() == Instructions.NOT) {
					instr = Instructions.LOADBOOLIDENTNEG;
				} else {
					instr = Instructions.LOADBOOLIDENT;
				}
				addInstruction(instr, jmpAddr, jumpIf, tree.getString(), null);
			}
		}
	}

	/**
	 * Top-level entry: compiles the whole tree against a fresh label, resolves that label to the
	 * position after the last instruction, and appends RETURNBOOLACC there. A TRUE or FALSE tree
	 * already ends in RETURNIMM, so nothing is appended.
	 */
	void compileTree(ExpressionTree tree) {

		int nextAddr = curAddr++;
		compileTree(tree, false, nextAddr);
		changeAddresses(nextAddr, curPos);
		int type = tree.getType();
		if (type == Instructions.TRUE || type == Instructions.FALSE) {

		} else {
			addInstruction(Instructions.RETURNBOOLACC, 0, false, null, null);
		}

	}

	//
	// Tree rules optimization routines
	//
	// turn comparison ( a1 op a2 ) into ( ( a1 - a2 ) op 0 )
	ExpressionTree treeOptimizerSub(ExpressionTree tree) {
		// Rewrites (a1 op a2) as ((a1 - a2) op 0) with sub-type ARITHMETIC, so a comparison that
		// fits none of the simpler forms is evaluated through a difference; a < b becomes ((a - b)
		// < 0). Marking a2 MINUS makes compileArithmetic subtract it.
		ExpressionTree a1 = tree.getFirstChild();
		ExpressionTree a2 = tree.getNextChild();
		a2.setSubType(Instructions.MINUS);
		ExpressionTree b = new ExpressionTree(Instructions.PLUS);
		b.addChild(a1);
		b.addChild(a2);

		ExpressionTree aa = new ExpressionTree(tree.getType(), tree
				.getSubType());
		aa.setSign(tree.getSign());
		ExpressionTree c = new ExpressionTree(Instructions.INTEGER);
		c.setLong(0L);
		aa.addChild(b);
		aa.addChild(c);
		aa.setSubType(Instructions.ARITHMETIC);
		return aa;
	}

	// swap the operands of a comparison expression
	ExpressionTree treeOptimizerRevComparison(ExpressionTree tree) {
		// Used when a number is on the left and a plain identifier on the right. The operands are
		// swapped so the identifier comes first, and an ordering operator is mirrored: 5 < x
		// becomes x > 5, while = and <> keep their type. The result is a SIMPLECOMPARISON.
		ExpressionTree a2 = tree.getFirstChild();
		ExpressionTree a1 = tree.getNextChild();
		ExpressionTree aa = new ExpressionTree((byte) -1);
		aa.addChild(a1);
		aa.addChild(a2);

		byte type = tree.getType();

		if (type == Instructions.LESS) {
			type = Instructions.GREATER;
		} else if (type == Instructions.GREATER) {
			type = Instructions.LESS;
		} else if (type == Instructions.LESSEQUAL) {
			type = Instructions.GREATEREQUAL;
		} else if (type == Instructions.GREATEREQUAL) {
			type = Instructions.LESSEQUAL;
		}

		aa.setType(type);
		aa.setSubType(Instructions.SIMPLECOMPARISON);
		return aa;
	}

	// expression tree optimization routine
	ExpressionTree treeOptimizer(ExpressionTree tree) {

		// Recurses only through AND, OR and boolean comparisons; arithmetic operands are left as
		// parsed.
		byte type = tree.getType();
		if (isComparison(type)) {
			ExpressionTree a1 = tree.getFirstChild();
			ExpressionTree a2 = tree.getNextChild();
			switch (a1.getType()) {
			// A number on the left is swapped when a plain identifier is on the right (5 < x);
			// otherwise it becomes a difference, so 1 < x + 2 gives ((1 - (x + 2)) < 0).
			case Instructions.INTEGER:
			case Instructions.DOUBLE:
				if (a2.getType() == Instructions.IDENTIFIER && a2.getSign() == -1) {
					tree = treeOptimizerRevComparison(tree);
				} else {
					tree = treeOptimizerSub(tree);
				}
				break;
			case Instructions.IDENTIFIER:
				// A signed identifier such as +a or -a cannot be read by name alone, so the
				// comparison is computed as a difference.
				if (a1.getSign() != -1) {
					return treeOptimizerSub(tree);
				}
				int type2 = a2.getType();
				if (type2 == Instructions.IDENTIFIER) {
					// Two plain identifiers compared by = or <> use IDENTCOMPARISON; ordering
					// comparisons such as a < b, or a signed right identifier, go through the
					// difference form.
					if (type == Instructions.EQUAL || type == Instructions.NOTEQUAL) {
						if (a2.getSign() == -1) {
							tree.setSubType(Instructions.IDENTCOMPARISON);
						} else {
							tree = treeOptimizerSub(tree);
						}
					} else {
						return treeOptimizerSub(tree);
					}
					break;
				}
				if (type2 == Instructions.NULL) {
					// A plain identifier against null, a literal, a number or a boolean constant
					// is a SIMPLECOMPARISON that takes the right operand as the constant.
					tree.setSubType(Instructions.SIMPLECOMPARISON);
				} else if (type2 == Instructions.STRINGLITERAL
						|| type2 == Instructions.INTEGER
						|| type2 == Instructions.DOUBLE) {
					tree.setSubType(Instructions.SIMPLECOMPARISON);
				} else if (type2 == Instructions.TRUE
						|| type2 == Instructions.FALSE) {
					tree.setSubType(Instructions.SIMPLECOMPARISON);
				} else {
					tree = treeOptimizerSub(tree);
				}
				break;
			case Instructions.OR:
			case Instructions.AND:
				// A boolean expression on the left, as in (a = 1 OR b = 2) = FALSE, makes a
				// BOOLCOMPARISON. The children were read before clear() and are re-added after
				// being optimized themselves.
				tree.setSubType(Instructions.BOOLCOMPARISON);
				tree.clear();
				tree.addChild(treeOptimizer(a1));
				tree.addChild(treeOptimizer(a2));
				break;
			case Instructions.TRUE:
			case Instructions.FALSE:
				tree.setSubType(Instructions.BOOLCOMPARISON);
				tree.clear();
				tree.addChild(treeOptimizer(a1));
				tree.addChild(treeOptimizer(a2));
				break;
			default:
				// Other left operands, such as a sum or product, go through the difference form.
				tree = treeOptimizerSub(tree);
			}
		} else {
			ExpressionTree c;
			ExpressionTree b;
			switch (tree.getType()) {
			case Instructions.AND:
				// Each child is optimized first. A FALSE child makes the whole AND FALSE and TRUE
				// children are dropped; one survivor replaces the node, and none leaves TRUE. So a
				// = 1 AND 'x' = 'x', whose second part stringComparison already folded to TRUE,
				// reduces to a = 1.
				b = new ExpressionTree(Instructions.AND);
				c = tree.getFirstChild();
				c = treeOptimizer(c);
				type = c.getType();
				if (type == Instructions.FALSE) {
					return c;
				}
				if (type != Instructions.TRUE) {
					b.addChild(c);
				}
				while (tree.hasMoreChilds()) {
					c = tree.getNextChild();
					c = treeOptimizer(c);
					type = c.getType();
					if (type == Instructions.FALSE) {
						return c;
					}
					if (type != Instructions.TRUE) {
						b.addChild(c);
					}
				}
				if (b.numChilds() == 1) {
					b = b.getFirstChild();
				} else if (b.numChilds() == 0) {
					b = new ExpressionTree(Instructions.TRUE);
				}
				return b;
			case Instructions.OR:
				// Dual of the AND case: a TRUE child decides the whole OR, FALSE children are
				// dropped, and an OR left with no children becomes FALSE.
				b = new ExpressionTree(Instructions.OR);
				c = tree.getFirstChild();
				c = treeOptimizer(c);
				type = c.getType();
				if (type == Instructions.TRUE) {
					return c;
				}
				if (type != Instructions.FALSE) {
					b.addChild(c);
				}
				while (tree.hasMoreChilds()) {
					c = tree.getNextChild();
					c = treeOptimizer(c);
					type = c.getType();
					if (type == Instructions.TRUE) {
						return c;
					}
					if (type != Instructions.FALSE) {
						b.addChild(c);
					}
				}
				if (b.numChilds() == 1) {
					b = b.getFirstChild();
				} else if (b.numChilds() == 0) {
					b = new ExpressionTree(Instructions.FALSE);
				}
				return b;
			default:
				// LIKE nodes, bare identifiers and constants need no rewriting.
				return tree;
			}
		}
		return tree;
	}

}
