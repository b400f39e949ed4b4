/**
 * One entry of the sound table read from /audio.
 */
public final class SoundDescriptor {
    public int id;
    public int priority;
    // 0 ambient, 1 effects, 2 music: the channel kind that its own switch and level govern.
    public int channel;
    public int volume;
    public boolean looping;
    public boolean stream;
    // The entry whose data this one plays; an entry with its own data is its own parent.
    public int parentId;
    // Offset of the data's length field in /audio.
    public int dataOffset;

    public SoundDescriptor(int id, int priority, int channel, int volume, boolean looping, boolean stream, int parentId,
            int dataOffset) {
        this.id = id;
        this.priority = priority;
        this.channel = channel;
        this.volume = volume;
        this.looping = looping;
        this.stream = stream;
        this.parentId = parentId;
        this.dataOffset = dataOffset;
    }

    // Streamed entries are sampled sound, the others MIDI.
    public String getContentType() {
        return stream ? "audio/x-wav" : "audio/midi";
    }
}
