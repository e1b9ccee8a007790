/*
 * Abstract task base; each subclass reaches BaseComponent through a constructor passing 0.
 */
package app.core;

import base.BaseComponent;

public abstract class AbstractTask extends BaseComponent {
    protected AbstractTask() {
        super(0);
    }
}
