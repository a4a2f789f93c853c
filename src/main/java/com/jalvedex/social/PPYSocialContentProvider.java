/*
 * Exposes PapayaWebContentProvider under this package's name, adding no members or overrides.
 */
package com.jalvedex.social;

import com.jalvedex.web.PapayaWebContentProvider;

public class PPYSocialContentProvider extends PapayaWebContentProvider {

}
