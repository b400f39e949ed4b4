/**
 * One entry of the sound table read from /audio: which channel kind it plays on (type), whether it
 * loops, and its volume.
 */
public final class SoundDescriptor {
    public int id;
    public int type;
    public boolean looping;
    public int volume;
}
