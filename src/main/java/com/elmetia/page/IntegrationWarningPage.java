package com.elmetia.page;

import com.elmetia.res.AppResources.StringIds;

/**
 * Shows the plugin integration report (ElmeTiaManager.buildErrorReport). Its own type, so that
 * MainPane can tell it is already on top.
 */
public class IntegrationWarningPage extends AgreementPage {

	public IntegrationWarningPage(String report) {
		super(StringIds.integration_warning_title, report);
	}
}
