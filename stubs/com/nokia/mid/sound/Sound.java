// Stand-in for the Nokia Sound API's com.nokia.mid.sound.Sound, which no registry here serves.
// ChicagoWars only names the type in SoundListener, so it has no members.
package com.nokia.mid.sound;

/**
 * Nokia's real Sound plays tones and sound data; this one cannot.
 */
public class Sound
{
}
