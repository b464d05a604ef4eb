// Stand-in for the Nokia Sound API's com.nokia.mid.sound.SoundListener, which no registry here
// serves.
package com.nokia.mid.sound;

public interface SoundListener
{
    void soundStateChanged(Sound sound, int event);
}
