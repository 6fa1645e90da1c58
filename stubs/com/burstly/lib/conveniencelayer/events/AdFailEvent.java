// Stand-in for the Burstly ad SDK, an ad service that is not rebuilt here.
package com.burstly.lib.conveniencelayer.events;

public class AdFailEvent {
}
