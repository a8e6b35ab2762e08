package com.melmefen.dialogs;

/**
 * Address check of DlgAddHost; the dialog holds one but asks nothing of it yet.
 */
public class ValidateIPv4 {
}
