/*
 * Supplies one soundless mixer whose only source line is a clip; the clip copies its audio, takes
 * its position from wall-clock time at the format's frame rate, and stops or wraps once a loop
 * count is used up.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device, for the tests only: a Java Sound mixer for machines with no sound card
 * (CI, a headless emulator). Its clips take the audio, keep their position by the clock and run,
 * loop and stop as a device's do, without making a sound. Registered in META-INF/services.
 */
public class SilentSound extends MixerProvider
{
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "no sound device", "1") {};
    static final Line.Info CLIP = new Line.Info(Clip.class);

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info != null && info != INFO)
            throw new IllegalArgumentException(info.toString());
        return new Device();
    }

    static class Device implements Mixer
    {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class); }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        /**
         * This mixer always reports itself open and ignores open and close, unlike a Java Sound
         * mixer, whose isOpen follows those calls.
         */
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        public Line getLine(Line.Info info)
        {
            if (!isLineSupported(info))
                throw new IllegalArgumentException(info.toString());
            return new Output(this);
        }
    }

    /** A clip whose frame position runs with the clock while it plays. */
    static class Output implements Clip
    {
        final Device device;
        final Vector listeners = new Vector();
        AudioFormat format;
        byte[] data;
        boolean open;
        boolean running;
        int loopsLeft;
        long startedAt;
        long startFrame;

        Output(Device device)
        {
            this.device = device;
        }

        public void open(AudioFormat format, byte[] data, int offset, int bufferSize)
        {
            if (open)
                throw new IllegalStateException("already open");
            this.format = format;
            this.data = new byte[bufferSize];
            System.arraycopy(data, offset, this.data, 0, bufferSize);
            open = true;
            fire(LineEvent.Type.OPEN);
        }

        public void open(AudioInputStream stream) throws IOException
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
        }

        public void open() { throw new IllegalArgumentException("a clip opens with its data"); }

        public void close()
        {
            stop();
            open = false;
            data = null;
            fire(LineEvent.Type.CLOSE);
        }

        public boolean isOpen() { return open; }
        public int getFrameLength() { return data == null ? AudioSystem.NOT_SPECIFIED : data.length / format.getFrameSize(); }
        public long getMicrosecondLength() { return (long) (getFrameLength() * 1000000L / format.getFrameRate()); }

        /** Frames played since the start, wrapped into the clip while it loops. */
        public long getLongFramePosition()
        {
            long frame = startFrame;
            if (running)
                frame += (long) ((System.currentTimeMillis() - startedAt) * format.getFrameRate() / 1000);
            int length = getFrameLength();
            // Reaching the end clears running without firing a STOP event, unlike a real clip,
            // which sends STOP when playback ends; the end is noticed only when the position or
            // isRunning is read.
            if (frame >= length && length > 0) {
                long loops = frame / length;
                if (loopsLeft != LOOP_CONTINUOUSLY && loops > loopsLeft) {
                    running = false;
                    startFrame = length;
                    return length;
                }
                frame %= length;
            }
            return frame;
        }

        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1000000L / format.getFrameRate()); }
        public void setFramePosition(int frames) { startFrame = frames; startedAt = System.currentTimeMillis(); }
        public void setMicrosecondPosition(long microseconds) { setFramePosition((int) (microseconds * format.getFrameRate() / 1000000L)); }
        /**
         * Loop points are ignored here, so the whole clip loops, whereas a real clip loops between
         * the given start and end.
         */
        public void setLoopPoints(int start, int end) { }

        public void loop(int count)
        {
            loopsLeft = count;
            play();
        }

        public void start()
        {
            play();
        }

        void play()
        {
            if (!open)
                throw new IllegalStateException("not open");
            if (!running) {
                startFrame = getLongFramePosition() % Math.max(1, getFrameLength());
                startedAt = System.currentTimeMillis();
                running = true;
                fire(LineEvent.Type.START);
            }
        }

        public void stop()
        {
            if (running) {
                startFrame = getLongFramePosition();
                running = false;
                fire(LineEvent.Type.STOP);
            }
        }

        public boolean isRunning() { getLongFramePosition(); return running; }
        public boolean isActive() { return isRunning(); }
        public void drain() { }
        public void flush() { }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return data == null ? 0 : data.length; }
        public int available() { return 0; }
        public float getLevel() { return 0f; }
        public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
        public void addLineListener(LineListener listener) { listeners.addElement(listener); }
        public void removeLineListener(LineListener listener) { listeners.removeElement(listener); }

        void fire(LineEvent.Type type)
        {
            LineEvent event = new LineEvent(this, type, getFramePosition());
            Object[] all = listeners.toArray();
            for (int i = 0; i < all.length; i++)
                ((LineListener) all[i]).update(event);
        }
    }
}
