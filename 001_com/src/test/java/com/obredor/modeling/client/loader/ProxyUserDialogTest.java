/*
 * Builds the proxy dialog directly, without showing it, clicks its checkbox through Swing and
 * reads the state of the components afterwards.
 */
package com.obredor.modeling.client.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * The proxy dialog without proxy fields: only user and password are asked.
 */
class ProxyUserDialogTest {

	@Test
	void removingTheProxySettingsDisablesTheCredentialFields() {
		// The -1 port is the same value AProxyProvider passes when no proxy port is set; the user
		// is preset to u and the password is empty.
		AProxyUserDialog dialog = new AProxyUserDialog(Locale.ENGLISH, false, "", -1, "u", "", false, true, true, null);
		List<Component> components = new ArrayList<>();
		collect(dialog, components);
		// Every checkbox is clicked, so this test counts on the remove-proxy box being the only
		// one; a second box would be toggled too.
		components.stream().filter(c -> c instanceof JCheckBox).forEach(c -> ((JCheckBox) c).doClick());
		assertTrue(dialog.isRemoveProxySet());
		// After the click, no text field may stay enabled, including the user and password fields.
		assertTrue(components.stream().filter(c -> c instanceof JTextComponent).noneMatch(Component::isEnabled));
		dialog.dispose();
		// Disposing the dialog does not count as canceling it.
		assertFalse(dialog.isCanceled());
	}

	/**
	 * Walks the component tree depth first, so fields inside nested panels are found as well.
	 */
	private static void collect(Container container, List<Component> components) {
		for (Component c : container.getComponents()) {
			components.add(c);
			if (c instanceof Container) {
				collect((Container) c, components);
			}
		}
	}
}
