// Stand-in for the application-server host's administration tool: manages the views of an editor.
// The service's runtime panel only accepts it as a parameter.
package com.sap.engine.interfaces.visual_administration;

public interface EditorViewManager {
}
