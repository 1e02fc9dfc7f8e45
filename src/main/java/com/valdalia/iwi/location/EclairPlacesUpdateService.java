package com.valdalia.iwi.location;

/**
 * PlacesUpdateService for Eclair and later, where a started service can ask to be given its
 * intent again: a lookup cut short by the service being killed is made again.
 */
public class EclairPlacesUpdateService extends PlacesUpdateService {

	public EclairPlacesUpdateService() {
		super();
		setIntentRedelivery(true);
	}
}
