// Stand-in for the application-server host's administration tool: a node of its user tree. The
// service's runtime panel only accepts it as a parameter.
package com.sap.engine.gui;

public interface UserNode {
}
