/*
 * Holds the localized messages for this package; Messages is the instance the i18n factory builds,
 * with English default strings.
 */
package com._1c.installer.process;

import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

@Localizable
interface IMessagesList {
	IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);

	@DefaultString("Unexpected command execution exception.")
	String unexpected_executing_command_exception();
}
