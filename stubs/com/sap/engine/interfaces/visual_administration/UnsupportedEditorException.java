// Stand-in for the application-server host's administration tool: an editor cannot run in the
// given environment.
package com.sap.engine.interfaces.visual_administration;

public class UnsupportedEditorException extends Exception {
}
