/*
 * Callback contract for asking the user for free text while a label renders.
 */
package de.cyletix.wms.print.label;

import de.cyletix.wms.util.ResultHandler;

interface InputHelper {
    void promptForInput(String hint, ResultHandler<String> resultHandler);
}
