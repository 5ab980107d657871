// Stand-in for the WebRTC native library, which can't load on the JVM: offers and answers are plain
// SDP text built from the tracks and constraints, setLocalDescription "gathers" one host candidate
// per media section, and setRemoteDescription/addIceCandidate record what the other side sent (its
// sending tracks come out as remote tracks). With both descriptions and a remote candidate the
// connection reports CONNECTED. No media crosses. Two peers get there only by passing their text
// to each other, as the app does through the backend's signalling.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

  public static class RTCConfiguration {
    /**
     * The ICE servers are ignored in this stub; no STUN or TURN server is ever contacted.
     */
    public RTCConfiguration(List<Object> iceServers) {}
  }

  /**
   * Only three callbacks; WebRTC's observer also has signalling, gathering, stream and data
   * channel events, which this stub never reports.
   */
  public interface Observer {
    void onIceCandidate(IceCandidate candidate);

    void onIceConnectionChange(IceConnectionState newState);

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  /** One m= section: its kind, direction and the sending track's stream and track ids (or null). */
  private static final class Section {
    final String kind;
    final String direction;
    final String streamId;
    final String trackId;

    Section(String kind, String direction, String streamId, String trackId) {
      this.kind = kind;
      this.direction = direction;
      this.streamId = streamId;
      this.trackId = trackId;
    }
  }

  private static final class Sender {
    final MediaStreamTrack track;
    final String streamId;

    Sender(MediaStreamTrack track, String streamId) {
      this.track = track;
      this.streamId = streamId;
    }
  }

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final List<Sender> senders = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final int port = 40000 + (int) (Math.random() * 20000);
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private volatile IceConnectionState state = IceConnectionState.NEW;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
  }

  /**
   * Returns nothing, unlike WebRTC, which returns an RtpSender, and only the first stream id is
   * kept.
   */
  public synchronized void addTrack(MediaStreamTrack track, List<String> streamIds) {
    senders.add(new Sender(track, streamIds.isEmpty() ? PeerConnectionFactory.newId() : streamIds.get(0)));
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      List<Section> sections = new ArrayList<>();
      for (String kind : new String[] {"audio", "video"}) {
        Sender sender = senderOf(kind);
        boolean receive = wants(constraints, kind);
        if (sender == null && !receive) continue;
        String direction = sender == null ? "recvonly" : receive ? "sendrecv" : "sendonly";
        sections.add(section(kind, direction, sender));
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      SessionDescription offer = remoteDescription;
      if (offer == null || offer.type != SessionDescription.Type.OFFER) {
        sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
        return;
      }
      List<Section> sections = new ArrayList<>();
      for (Section remote : parse(offer.description)) {
        Sender sender = senderOf(remote.kind);
        boolean remoteSends = remote.direction.startsWith("send");
        boolean remoteReceives = remote.direction.endsWith("recv");
        String direction;
        if (sender != null && remoteReceives) direction = remoteSends ? "sendrecv" : "sendonly";
        else direction = remoteSends ? "recvonly" : "inactive";
        sections.add(section(remote.kind, direction, sender != null && remoteReceives ? sender : null));
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections)));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = null;
      if (sdp.type == SessionDescription.Type.ANSWER
          && (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER)) {
        error = "SetLocalDescription(answer) called without a remote offer";
      } else if (sdp.type == SessionDescription.Type.OFFER && remoteDescription != null) {
        error = "SetLocalDescription(offer) called in wrong state: have-remote-offer";
      }
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      synchronized (this) {
        localDescription = sdp;
      }
      sdpObserver.onSetSuccess();
      List<Section> sections = parse(sdp.description);
      for (int i = 0; i < sections.size(); i++) {
        if (state == IceConnectionState.CLOSED) return;
        // A loopback host candidate with one port for the whole connection, unlike WebRTC, which
        // gathers candidates from the network and may report them over time.
        observer.onIceCandidate(new IceCandidate(String.valueOf(i), i,
            "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
      }
      maybeConnect();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = null;
      if (sdp.type == SessionDescription.Type.ANSWER
          && (localDescription == null || localDescription.type != SessionDescription.Type.OFFER)) {
        error = "SetRemoteDescription(answer) called without a local offer";
      } else if (sdp.type == SessionDescription.Type.OFFER && localDescription != null) {
        error = "SetRemoteDescription(offer) called in wrong state: have-local-offer";
      }
      List<Section> sections = parse(sdp.description);
      if (error == null && sections.isEmpty()) error = "SessionDescription has no media section";
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      synchronized (this) {
        remoteDescription = sdp;
      }
      for (Section section : sections) {
        if (section.trackId == null || !section.direction.startsWith("send")) continue;
        MediaStreamTrack track = "video".equals(section.kind) ? new VideoTrack(section.trackId) : new AudioTrack(section.trackId);
        observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {new MediaStream(section.streamId)});
      }
      sdpObserver.onSetSuccess();
      maybeConnect();
    });
  }

  /** False before a remote description is set, as in the library. */
  public boolean addIceCandidate(IceCandidate candidate) {
    synchronized (this) {
      // Any candidate text is taken as is, without the parsing and checks WebRTC does.
      if (remoteDescription == null || state == IceConnectionState.CLOSED) return false;
      remoteCandidates.add(candidate);
    }
    post(this::maybeConnect);
    return true;
  }

  public void close() {
    synchronized (this) {
      state = IceConnectionState.CLOSED;
    }
  }

  public void dispose() {
    close();
  }

  private void maybeConnect() {
    synchronized (this) {
      if (state != IceConnectionState.NEW || localDescription == null || remoteDescription == null
          || remoteCandidates.isEmpty()) return;
      state = IceConnectionState.CONNECTED;
    }
    // Reports success with no connectivity checks, as soon as both descriptions and one remote
    // candidate are in place.
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
  }

  private void post(Runnable task) {
    try {
      factory.signalingThread.execute(() -> {
        if (state != IceConnectionState.CLOSED) task.run();
      });
    } catch (java.util.concurrent.RejectedExecutionException ignored) {
      // the factory was disposed
    }
  }

  private synchronized Sender senderOf(String kind) {
    for (Sender s : senders) {
      if (s.track.disposed) continue;
      if ("video".equals(kind) == (s.track instanceof VideoTrack)) return s;
    }
    return null;
  }

  private static boolean wants(MediaConstraints constraints, String kind) {
    String key = "audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";
    for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
      if (key.equals(pair.getKey())) return "true".equals(pair.getValue());
    }
    return false;
  }

  private static Section section(String kind, String direction, Sender sender) {
    return new Section(kind, direction, sender == null ? null : sender.streamId, sender == null ? null : sender.track.id());
  }

  private static String write(List<Section> sections) {
    StringBuilder sb = new StringBuilder();
    sb.append("v=0\r\n");
    sb.append("o=- ").append(Math.abs(PeerConnectionFactory.newId().hashCode())).append(" 2 IN IP4 127.0.0.1\r\n");
    sb.append("s=-\r\nt=0 0\r\n");
    for (int i = 0; i < sections.size(); i++) {
      Section s = sections.get(i);
      boolean video = "video".equals(s.kind);
      sb.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(video ? 96 : 111).append("\r\n");
      sb.append("c=IN IP4 0.0.0.0\r\n");
      sb.append("a=mid:").append(i).append("\r\n");
      sb.append("a=").append(s.direction).append("\r\n");
      if (s.trackId != null) sb.append("a=msid:").append(s.streamId).append(' ').append(s.trackId).append("\r\n");
      // One codec per section, and no ICE credentials or fingerprint lines, unlike the SDP that
      // WebRTC writes.
      sb.append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
    }
    return sb.toString();
  }

  private static List<Section> parse(String sdp) {
    List<Section> sections = new ArrayList<>();
    String kind = null;
    String direction = "sendrecv";
    String streamId = null;
    String trackId = null;
    for (String raw : sdp.split("\n")) {
      String line = raw.trim();
      if (line.startsWith("m=")) {
        if (kind != null) sections.add(new Section(kind, direction, streamId, trackId));
        kind = line.substring(2).split(" ")[0];
        direction = "sendrecv";
        streamId = null;
        trackId = null;
      } else if (kind != null && line.startsWith("a=msid:")) {
        String[] ids = line.substring(7).split(" ");
        streamId = ids[0];
        trackId = ids.length > 1 ? ids[1] : ids[0];
      } else if (kind != null && (line.equals("a=sendrecv") || line.equals("a=sendonly")
          || line.equals("a=recvonly") || line.equals("a=inactive"))) {
        direction = line.substring(2);
      }
    }
    if (kind != null) sections.add(new Section(kind, direction, streamId, trackId));
    return sections;
  }
}
