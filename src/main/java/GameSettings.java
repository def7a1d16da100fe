/**
 * Holds game settings as mutable static fields with their defaults, shared by any code that reads
 * or writes them; nothing here checks the integer levels, saves changes or synchronizes access.
 */
final class GameSettings {
    static boolean musicEnabled = true;
    static int difficultyLevel = 2;    
    static int selectedIndex = 0;
    static boolean vibrationEnabled = true;
    static boolean soundEnabled = true;
    static boolean debugMode = false;
    static boolean hapticsEnabled = true;

    static int qualityLevel = 2;
    static boolean hintsEnabled = true;
    static boolean autoSaveEnabled = true;
    static boolean cheatsEnabled = false;
    static boolean trialMode = false;
    static boolean networkEnabled = false;
    static boolean logEnabled = false;
    static boolean showFpsEnabled = true;
}
