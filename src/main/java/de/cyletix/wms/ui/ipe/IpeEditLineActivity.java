/*
 * Ipe line editor inheriting all behaviour unchanged from IgeEditLineActivity.
 */
package de.cyletix.wms.ui.ipe;

import de.cyletix.wms.ui.ige.IgeEditLineActivity;

public class IpeEditLineActivity extends IgeEditLineActivity {

}
