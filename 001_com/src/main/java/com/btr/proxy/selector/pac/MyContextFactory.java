/*
 * Rhino context factory subclass that adds only a public no-argument constructor.
 */
package com.btr.proxy.selector.pac;

import org.mozilla.javascript.ContextFactory;

class MyContextFactory extends ContextFactory
{

    public MyContextFactory()
    {
    }
}
