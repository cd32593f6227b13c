/*
 * Connects a remote stream-info request back to its owner. A loaded result goes, together with the
 * item, to showTrackInfo. Some error codes store the failing link in the owner's lastBadUrl.
 */
package com.dalrinor.topnokiaringtone;

final class Audio368131_StreamInfoListener implements RemoteTrackInfoTask.InfoListener {

  final Audio368131 owner;
  final AudioItem item;

  Audio368131_StreamInfoListener(Audio368131 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo trackMetadata) {
    owner.showTrackInfo(item, trackMetadata);
  }

  @Override
  public final void onError(String url, int responseCode) {
    // Only codes -1 and -3 keep the stream URL. Any other code leaves lastBadUrl unchanged.
    if (responseCode == -3 || responseCode == -1) {
      owner.lastBadUrl = url;
    }
  }
}
