/*
 * Callback contract for push operations: device registration, channel subscription and
 * unsubscription, listing subscriptions, and sending. Each callback passes back the BDArenaPush
 * that performed the operation. Sending reports only failures, which repeat the push identifier
 * and the channel or the player auid.
 */
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.exception.BDArenaError;
import java.util.ArrayList;

/**
 * Results of BDArenaPush, received by BDArenaConnectorCore.
 */
public interface BDArenaPushListener {

	public void arenaPushGetSubcriptionsDidFail(BDArenaPush push, BDArenaError error);
	public void arenaPushGetSubcriptionsDidSucceed(BDArenaPush push, ArrayList<String> list);
	public void arenaPushRegisterDeviceDidSucceed(BDArenaPush push, String text);
	public void arenaPushRegisterDeviceTokenDidFail(BDArenaPush push, String text, BDArenaError error);
	public void arenaPushSendPushToChannelDidFail(BDArenaPush push, String identifier, String channel, BDArenaError error);
	public void arenaPushSendPushToPlayerDidFail(BDArenaPush push, String identifier, int auid, BDArenaError error);
	public void arenaPushSubscriptionToChannelDidFail(BDArenaPush push, String channel, BDArenaError error);
	/**
	 * Subscription and unsubscription successes add a boolean beside the channel name.
	 */
	public void arenaPushSubscriptionToChannelDidSucceed(BDArenaPush push, String channel, boolean value);
	public void arenaPushUnsubscriptionFromChannelDidFail(BDArenaPush push, String channel, BDArenaError error);
	public void arenaPushUnsubscriptionFromChannelDidSucceed(BDArenaPush push, String channel, boolean value);
}
