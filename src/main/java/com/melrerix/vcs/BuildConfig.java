package com.melrerix.vcs;

public final class BuildConfig {
    /** El flavor desde el que se compiló. */
    public static final String FLAVOR = "lcs";

    /** El tipo de compilación. */
    public static final String BUILD_TYPE = "debug";

    public static final String APPLICATION_ID = "com.melrerix.lcs";

    /** Nombre de la versión, el que ve el usuario. */
    public static final String VERSION_NAME = "0.3.0-beta";

    public static final int VERSION_CODE = 9;

    /** La carpeta del juego en la memoria interna. */
    public static final String GAME_FOLDER = "LCS";

    /** Repositorio donde se abren los reportes (`owner/repo`). */
    public static final String ISSUES_REPO = "example-dev/MelreRix-LCS-Android";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
