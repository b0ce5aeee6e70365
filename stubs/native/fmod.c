/*
 * Stand-in for the FMOD sound library (libfmod.so), which can't be had here. The engine
 * stand-in needs none of its functions; the library only has to load. org.fmod.FMOD in
 * stubs/java is its Java side.
 */
int fmod_stand_in_loaded = 1;
