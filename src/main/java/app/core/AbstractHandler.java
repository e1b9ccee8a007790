/*
 * Abstract handler base; each subclass reaches BaseComponent through a constructor passing 0.
 */
package app.core;

import base.BaseComponent;

public abstract class AbstractHandler extends BaseComponent {
    protected AbstractHandler() {
        super(0);
    }
}
