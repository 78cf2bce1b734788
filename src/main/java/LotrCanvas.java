/*
 * Runs a 128×128 game screen as a state machine held in the static field state. The run loop calls
 * repaint about every 40 ms, or 70 ms on the main menu, until state becomes 0. paint draws the
 * current state and advances timed screens. keyPressed keeps the keys bitmask and moves between
 * states, sending input to handleInput and selectItem while a menu from menuItems is open. Assets
 * come from packed jar resources through one shared resourceStream, which must be opened with
 * openResource, read with the read helpers and closed with closeResource before the next resource
 * is opened. Settings, unlocked levels and best scores are kept in a 17-byte record in the
 * "lotr-conf" record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Most state is static so the static drawing, sound, resource and config helpers can reach it
 * without an instance; the instance fields hold menu, scroll and splash state.
 */
public class LotrCanvas extends FullCanvas implements Runnable
{
    /**
     * Holds one of the screen constants or one of two bare values: 3 is the info screen reached
     * from the "Info" item, and 10 is the game-complete screen that shows text 23. Setting it to 0
     * makes run leave its loop and end the MIDlet.
     */
    public static int state;
    /**
     * Assigned at the start of every paint; the static draw helpers use it, so they can draw only
     * while a paint call is in progress.
     */
    public static Graphics screen;
    public static DirectGraphics directGraphics;
    // key bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 64 hide, 128 soft key -6 or -10, 256 soft key -7
    public static int keys;
    public static Level level;
    /**
     * Set when keyPressed has already run a game update, so the next paint renders without
     * updating a second time.
     */
    public boolean skipUpdate = false;
    /**
     * Counts run-loop frames; drawMenu uses frameCount % 6 to cycle the six cursor icon frames.
     */
    public static int frameCount = 0;
    /**
     * Taken when a level ends and used with the player's start time and the level's paused time to
     * compute the level time on the results screen.
     */
    public static long levelEndMillis;
    public static final int CONFIRM_SCREEN = 11;
    public static final int LEVEL_LOAD_SCREEN = 5;
    public static final int LEVEL_COMPLETE_SCREEN = 8;
    public static final int GAME_UPDATE = 7;
    public static final int MAIN_MENU = 2;
    public static final int HELP_SCREEN = 4;
    public static final int LEVEL_INTRO = 6;
    public static final int LOGO_SCREEN = 1;
    /**
     * Eight level sprite sheets, read from sprites.pk in order after the icon, tile and HUD
     * sheets.
     */
    public static Sprite2[] sprites = new Sprite2[ 8 ];
    public int scrollLimit;
    /**
     * Scroll offset in pixels for the info, help and story screens; one text line is 12 px.
     */
    public int scrollPos;
    public int animTick;
    /**
     * Set by the left soft key on the story screen; the next paint then ends the story and starts
     * loading the level.
     */
    public static boolean skipIntro;
    public Sprite2 titleSprite;
    public Sprite2 backdropSprite;
    public long startTime;
    public Sprite2 iconSprites;
    public static Sprite2 tileSprites;
    public static Sprite2 hudSprites;
    /**
     * Current level, 0 to 5; it indexes bestScores and parTimes and picks story text levelIndex
     * and level name 40 + levelIndex.
     */
    public static int levelIndex;
    public static int difficulty = 0;
    /**
     * Highest unlocked level index in normal mode, 0 to 5; the level select shows normalProgress +
     * 1 entries.
     */
    public static int normalProgress = 0;
    /**
     * Same as normalProgress, but for expert mode.
     */
    public static int expertProgress = 0;
    /**
     * Best score for each of the six levels; each is saved in the config record as two bytes, low
     * byte first.
     */
    public static int[] bestScores = { 0, 0, 0, 0, 0, 0 };
    /**
     * Par time in seconds for each level; every second over par costs 100 points on the results
     * screen, and every second under par adds 100.
     */
    public static int[] parTimes = { 77, 90, 238, 248, 296, 780 };
    public static boolean vibrationOn = true;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EXPERT = 1;
    public static PlayerSprite player = new PlayerSprite();
    /**
     * The fourth block of anims.pk, holding the falling-object animations, kept here after
     * loadGameAssets copies it out.
     */
    public static int[] animFrames;
    public static byte[] animData;
    /**
     * True when help was opened from the main menu, so leaving help goes back there instead of
     * resuming the game.
     */
    public boolean returnToMenu = false;
    /**
     * Set while the canvas is hidden; the run loop then only yields and does not repaint.
     */
    public boolean paused;
    /**
     * Text id of the question on the confirm screen, which also selects what "Yes" does: 24 quit
     * to the main menu, 25 exit the app, 26 reset records, 27 restart the level.
     */
    public int pendingAction;
    /**
     * 0 means the story scrolls forward by itself; 1 means the player is scrolling back with up.
     * Up and down on the story screen switch between the two.
     */
    public int scrollDown;
    /**
     * Four menus given as rows of text ids: 0 main menu, 1 level select with the level names 40 to
     * 45, 2 in-game menu, 3 options. setMenu and selectItem rewrite some entries in rows 2 and 3
     * so that toggle labels show the current setting.
     */
    public int[][] menuItems = {
        new int[]{
            7,
            8,
            19,
            17,
            15,
            16
        },
        new int[]{
            40,
            41,
            42,
            43,
            44,
            45
        },
        new int[]{
            34,
            11,
            13,
            17,
            33,
            18
        },
        new int[]{
            9,
            11,
            13,
            20
        }
    };
    /**
     * -1 while no menu is open; any other value makes keyPressed send every key to handleInput.
     */
    public int menuId = -1;
    public int cursor;
    /**
     * Number of entries shown. This can be fewer than the row length, because the level select
     * lists only unlocked levels.
     */
    public int itemCount;
    /**
     * One Sound object reused for every effect, so starting a sound stops the one already playing.
     */
    public static Sound sfx
        = null;
    public int soundCount;
    /**
     * Raw sound bodies from sounds.pk, indexed by the sound number passed to playSound.
     */
    public static byte[][] soundData;
    public static boolean soundOn = true;
    /**
     * Bitmap font whose frames follow the order used by charIndex. startLevel sets it to null; the
     * main menu paint and finishLevel load it again.
     */
    public static Sprite2 fontSprites;
    /**
     * Line count of the text most recently passed to drawWrapped. The scroll limits in keyPressed
     * and paint read it, so they depend on drawWrapped having already run for the text on screen.
     */
    public static int textLines;
    /**
     * Font frames from 36 upward are these characters in this order, after 26 letters and 10
     * digits.
     */
    public static String charSet
        = ".,!?:-'\u00a1\u00bf\u00ca\u00df\u00e0\u00e1\u00e2\u00e4\u00e8\u00e9\u00ec\u00ed\u00ee\u00f1\u00f2\u00f3\u00f6\u00f9\u00fa\u00fb\u00fc()_\u00ea";
    /**
     * System font used when the bitmap font is not loaded, and for all widths measured with mode
     * false.
     */
    public static Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    /**
     * All on-screen strings, indexed by id: 0–5 story for each level, 6 loading, 7–22 menu labels
     * and Yes/No, 23–27 messages and confirm questions, 28–39 titles and result labels, 40–45
     * level names, 46–57 gameplay hints, 58 info and 59 help.
     */
    public static final String[] texts = {
        "El mundo ha cambiado. Gran parte de lo que fue se ha perdido.\nSauron, el Señor Oscuro, ha vuelto y piensa recuperar el Anillo único.\nInicia tu búsqueda como Aragorn, hijo de Arathorn, para reunificar los reinos de la Tierra Media.",
        "Hay criaturas más viejas y repugnantes que los orcos en las profundidades del mundo. Recorre las minas de Moria para llegar a Rohan.\nCuidado con las criaturas que acechan en las antiguas estancias de los enanos.",
        "Hemos bloqueado las puertas. El suelo tiembla por los tambores de las profundidades.\nLos orcos han invadido la tumba de Balin. Atraviesa la tumba traicionera para descubrir una salida y seguir tu camino hacia Rohan.",
        "La esperanza no \tte salvará: ha abandonado estas tierras. Aceptas viajar al Abismo de Helm con el rey Théoden para luchar contra el ejército oscuro. Protege las murallas de las fuerzas de los orcos que asedian la fortaleza de la montaña.",
        "Esta noche la tierra se teñirá con la sangre de Rohan. El sol no volverá a salir para los hombres. Las fuerzas de Sauron han franqueado los muros exteriores del Abismo de Helm. Defiende al pueblo de Rohan de las hordas de orcos.",
        "Prepárate para la batalla. Envía a estas bestias despreciables al abismo. La batalla final de la Tierra Media ha mpezado. Protege la ciudad de Minas Tirith de Gondor y cumple con tu destino convirtiéndote en el único rey.",
        "Cargando",
        "Partida nueva",
        "Continuar",
        "Dificultad: Normal",
        "Dificultad: Experto",
        "Sonido: On",
        "Sonido: Off",
        "Vibración: On",
        "Vibración: Off",
        "Info",
        "Salir",
        "Ayuda",
        "Reiniciar",
        "Opciones",
        "Borrar récords",
        "Sí",
        "No",
        "¡Felicidades!\n¡Has completado el juego!",
        "¿Seguro que quieres salir de la partida?",
        "¿Quieres salir?",
        "¿Quieres restablecer todos los récords?",
        "¿Quieres reiniciar?",
        "Info",
        "Ayuda",
        "- MÁS JUEGOS -",
        "Continuar",
        "Opciones",
        "Menú principal",
        "Reanudar",
        "Completado",
        "Tiempo",
        "Vidas",
        "Puntuación",
        "Mejor puntuación",
        "Prólogo",
        "Puertas de Moria",
        "Minas de Moria",
        "Abismo de Helm",
        "Sala del Trono",
        "Minas Tirith",
        "Pulsa 4 o 6 para moverte.",
        "Pulsa rápidamente una tecla de movimiento para dar un paso corto. Mantenla pulsada para correr.",
        "Pulsa 2 para saltar.",
        "Pulsa 8 para bajar y 2 para trepar.",
        "Pulsa 5 para destruir barriles",
        "Las pócimas de los barriles llenan la vida o la capa élfica.",
        "Algunos barriles estallan.",
        "Salta y pulsa 8 para esquivar las flechas. Al esquivar, pulsa 5 para atacar.",
        "El fuego y las piedras también matan a los orcos.",
        "Pulsa 0 para esconderte. Uso limitado.",
        "Pulsa 2 para activar una palanca.",
        "Aunque mueras y luego resucites, las puertas activas permanecerán abiertas.",
        "Atención al cliente: help@acme.example\n\nPublicado por: Acme Games, Inc.\n\nCÓDIGO Y GESTIÓN: Alex Moreno\n\nGRÁFICOS: Sam Ortega\n\nDISEÑO DEL JUEGO: Dana Ruiz\n\n(c) MMIV New Line Productions, Inc. Reservados todos los derechos. \"El Señor de los Anillos\" y los nombres de personajes, objetos, hechos y lugares del presente producto son marcas comerciales de The Saul Zaentz Company d/b/a Tolkien Enterprises usadas con licencia por New Line Productions, Inc. Game Technology (c) Acme Games Inc. 2004. Reservados todos los derechos. Publicado por Acme Games, Inc. Acme, Acme Games y el logotipo de las burbujas son marcas comerciales registradas de Acme Games Inc.",
        "Pulsa 4, 6, izquierda, derecha para moverte.\nPulsa 5 para atacar.\nPulsa 0 para esconderte.\nLas pócimas verdes sirven para desaparecer.\nPulsa 2, flecha arriba para saltar o activar palancas.\nPulsa 8, flecha abajo para agacharte.\nLa tecla izquierda abre el menú del juego.\nEn modo experto, los orcos son el doble de rápidos y no hay puntos de control. Las puertas se cierran cuando mueres. El jugador puede tener un máximo de 2 capas élficas.\n"
    };

    /**
     * Cache of bitmap-font widths for each text id; 0 means the width has not been measured yet.
     */
    private static int[] textWidths = new int[texts.length];
    /**
     * Cache of wrapped lines for each text id, filled by drawWrapped and cleared by unloadAll.
     */
    private static String[][] text = new String[texts.length][];

    /**
     * Draws the current menu over a black panel itemCount * 12 + 3 px high, with at most six items
     * starting at first = cursor - 5, clamped to 0. For example, cursor 7 shows items 2 to 7, so
     * the cursor stays in the last visible row. useSprites chooses the bitmap font or the system
     * font. Menus 1 and 3 also get a title at y 36 and the HUD back icon in the bottom-right
     * corner.
     */
    public void drawMenu( int y, int offset, boolean framed, boolean useSprites ) {
        int[] menu = menuItems[ menuId ];
        // The options menu moves down 14 px and the level select 8 px, making room for the title
        // drawn at y 36.
        if ( menuId == 3 ) {
            y += 14;
        }
        if ( menuId == 1 ) {
            offset += 6;
            y += 8;
        }
        // Six items give a panel 75 px high that starts 2 px above the first row.
        int height = itemCount * 12 + 3;
        int top = y - 1;
        screen.setColor( 0 );
        screen.fillRect( 0, top - 1, 128, height );
        screen.setColor( 247, 218, 59 );
        if ( framed ) {
            screen.drawRect( 0, top, 127, height - 1 );
        }
        int lineY = y;
        int first = cursor - 5;
        if ( first < 0 ) {
            first = 0;
        }
        if ( menuId == 1 ) {
            if ( useSprites ) {
                drawCentered( 31, 0, 36 );
            }
            else {
                screen.drawString( getText( 31 ), 64, 36, Graphics.TOP | Graphics.HCENTER );
            }
        }
        else if ( menuId == 3 ) {
            if ( useSprites ) {
                drawCentered( 32, 0, 36 );
            }
            else {
                screen.drawString( getText( 32 ), 64, 36, Graphics.TOP | Graphics.HCENTER );
            }
        }
        for ( int i = first; i < first + 6 && i < itemCount; i++ ) {
            if ( useSprites ) {
                drawCentered( menu[ i ], 0, lineY );
            }
            else {
                screen.drawString( getText( menu[ i ] ), 64, lineY + 3, Graphics.TOP | Graphics.HCENTER );
            }
            lineY += 12;
        }
        // Places the animated cursor icon 3 px left of the centred label: 64 minus half the label
        // width minus the icon width. The label width uses the same font mode as the label.
        int cursorX = 64 - textWidth( menu[ cursor ], useSprites ) / 2 - iconSprites.widths[ frameCount % 6 ] - 3;
        int cursorY = ( cursor - first ) * 12 + y + 5;
        iconSprites.drawFrameAt( frameCount % 6, cursorX, cursorY - 3, 0 );
        // The in-game menu is drawn over the frozen game, so HUD frame 0 gets a black box and a
        // yellow outline to stand out.
        if ( menuId == 2 ) {
            screen.setColor( 0 );
            screen.fillRect( 0, 120, hudSprites.widths[ 0 ], 8 );
            screen.setColor( 247, 218, 59 );
            hudSprites.drawFrameAt( 0, 0, 120, 0 );
            screen.drawRect( 0, 120, hudSprites.widths[ 0 ], 7 );
        }
        else {
            hudSprites.drawFrameAt( 0, 0, 120, 0 );
        }
        if ( menuId == 1 || menuId == 3 ) {
            hudSprites.drawFrameAt( 1, 116, 120, 0 );
        }
    }
    
    /**
     * Before showing a menu, clears held keys and refreshes the labels that depend on settings.
     * Menu 1, the level select, shows only unlocked levels: progress + 1 items, with the cursor on
     * the last one. Menu 2, the in-game menu, calls startPause as it opens.
     */
    public void setMenu( int menu ) {
        menuId = menu; keys = 0;
        itemCount = menuItems[ menu ].length;

        if ( menu == 3 ) {
            // The labels are refreshed from the current settings, so the options menu shows
            // "Normal"/"Expert" and On/Off correctly each time it opens.
            menuItems[ menu ][ 0 ] = difficulty == MODE_NORMAL ? 9 : 10;
            menuItems[ menu ][ 1 ] = soundOn ? 11 : 12;
            menuItems[ menu ][ 2 ] = vibrationOn ? 13 : 14;
            // The options menu opens with the cursor on item 1, the sound toggle.
            cursor = 1;
        }
        
        if ( menu == 2 ) {
            // Opening the in-game menu pauses the level, so its timer does not count time spent in
            // the menu.
            level.startPause();
            cursor = 0;
            menuItems[ menu ][ 1 ] = soundOn ? 11 : 12;
            menuItems[ menu ][ 2 ] = vibrationOn ? 13 : 14;
        }
        
        if ( menu == 1 ) {
            // For example, normalProgress 2 gives three entries, levels 0 to 2, with the cursor on
            // level 2.
            itemCount = ( difficulty == MODE_NORMAL ) ? ( normalProgress + 1 ) : ( expertProgress + 1 );
            cursor = itemCount - 1;
        }
    }

    /**
     * Acts on the highlighted item. On the confirm screen it first handles "Yes" for
     * pendingAction; otherwise it reads menuItems[menuId][cursor], so a menu must be open.
     */
    public void  selectItem() {
        // Plays sound 11 as a click on every selection; the sound toggle below may play it again
        // once sound is turned back on.
        playSound( 11 );

        if ( state == CONFIRM_SCREEN ) {   
            if ( pendingAction == 24 ) {
                showMainMenu();
                return;
            }
            if ( pendingAction == 25 ) {
                stopSound();
                // state 0 ends the main loop and quits
                state = 0;
                return;
            }
            // Resets all six best scores and saves; the main menu state returns while menuId still
            // holds the menu that was open.
            if ( pendingAction == 26 ) {
                for ( int i = 0; i < 6; i++ )
                {
                    bestScores[ i ] = 0;
                }
                saveConfig();
                state = MAIN_MENU;
                return;
            }
            // Restarts the level with the menu closed and play resumed.
            if ( pendingAction == 27 ) {
                menuId = -1;
                state = GAME_UPDATE;
                level.reset( true );
                return;
            }
        }

        // Clears held keys so the select key is not seen again by later input handling in the same
        // key press.
        keys = 0;
        final int[] menu = menuItems[ menuId ];
        final int itemId = menu[ cursor ];

        switch ( itemId ) {
            case 7:
                menuId  =  -1;
                startGame( 0 );
                break;
            case 8:
                setMenu( 1 );
                break;
            case 9:
            case 10:
                // difficulty is 0 or 1, so 1 - difficulty flips it: 0 becomes 1 and 1 becomes 0.
                difficulty = 1 - difficulty;
                menuItems[ menuId ][ 0 ] = ( (difficulty == MODE_NORMAL) ? 9 : 10 );
                saveConfig();
                break;
            case 11:
            case 12:
                // The flag changes before the sound calls, so stopSound silences any effect when
                // sound is turned off, and the click plays only when sound is turned on.
                soundOn = !soundOn;
                if ( !soundOn ) {
                    stopSound();
                }
                menuItems[ menuId ][ 1 ] = ( ( soundOn ) ? 11 : 12 );
                if ( soundOn ) {
                    playSound( 11 );
                }
                saveConfig();
                break;
            case 13:
            case 14:
                vibrationOn = !vibrationOn;

                menuItems[ menuId ][ 2 ] = ( ( vibrationOn ) ? 13 : 14 );
                if ( vibrationOn ) {
                    vibrate();
                }
                saveConfig();
                break;
            // Opens the info screen, state 3, scrolled to the top.
            case 15:
                scrollPos = 0;
                menuId = -1;
                keys = 0;
                notifyAction( 15 );
                playSound( 2 );
                state = 3;
                break;
            case 16:
                pendingAction = 25;
                keys = 0;
                notifyAction( pendingAction );
                state = CONFIRM_SCREEN;
                break;
            case 17:
                scrollPos = 0;
                menuId = -1;
                keys = 0;
                notifyAction( 17 );
                // Help can open from the main menu or the in-game menu; this records where to
                // return.
                returnToMenu = ( state == MAIN_MENU );
                state = HELP_SCREEN;
                break;
            case 18:
                pendingAction = 27;
                keys = 0;
                notifyAction( pendingAction );
                state = CONFIRM_SCREEN;
                break;
            case 19:
                setMenu( 3 );
                break;
            case 20:
                keys = 0;
                pendingAction = 26;
                notifyAction( pendingAction );
                state = CONFIRM_SCREEN;
                break;
            case 33:
                pendingAction = 24;
                keys = 0;
                notifyAction( pendingAction );
                state = CONFIRM_SCREEN;
                break;
            case 34:
                // "Resume" closes the menu and ends the pause that setMenu(2) started.
                menuId = -1;
                level.endPause();
                break;
            // Level-select items are text ids 40 to 45, so itemId - 40 gives level indexes 0 to 5.
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                menuId = -1;
                startGame( itemId - 40 );
                break;
            default:
                break;
        }
    }

    /**
     * Drops the splash and font sheets before loading the level. Levels 0 to 2 use moria.frm;
     * levels 3 to 5 use minas_tirith.frm with a palette offset of 85. The renderer loads before
     * loadGameAssets, and the level data loads last.
     */
    public void startLevel( int index )
    {
        backdropSprite = null;
        titleSprite = null;
        fontSprites = null;
        stopSound();
        level = new Level();
        level.renderer = new Sprite2();
        if ( index < 3 ) {
            level.renderer.load( "moria.frm" );
        }
        else {
            level.paletteOffset = 85;
            level.renderer.load( "minas_tirith.frm" );
        }
        loadGameAssets();

        level.loadLevel( index );
        keys = 0;
        state = GAME_UPDATE;
    }
    
    /**
     * splash.pk holds two sheets in order, the title and then the backdrop; they are loaded with
     * null while that resource is open.
     */
    public void loadSplash()
    {
        backdropSprite = null;
        titleSprite = null;
        openResource( "splash.pk" );
        titleSprite = new Sprite2();
        backdropSprite = new Sprite2();
        titleSprite.load( null );
        backdropSprite.load( null );
        closeResource();
    }
    
    /**
     * Clears the level and all cached text and sprites, reloads the splash art, and opens menu 0
     * with the cursor at the top.
     */
    public void showMainMenu() {
        cursor = 0;
        level = null;
        unloadAll();
        loadSplash();
        keys = 0;
        setMenu( 0 );
        state = MAIN_MENU;
        playSound( 0 );
    }
    
    /**
     * Moves to the story screen for the chosen level. scrollPos starts at -112, so the story
     * begins 112 px down and scrolls up into view.
     */
    public void startGame( int index ) {
        skipIntro = false;
        stopSound();
        levelIndex = index;
        unloadAll();
        loadSplash();
        scrollDown = 0;
        
        state = LEVEL_LOAD_SCREEN;
        notifyAction( index );
        scrollPos = -112;
        animTick = 0;
        keys = 0;
        playSound( 1 );
    }

    /**
     * Offsets are zeroed so each glyph draws exactly at the pen position used by drawText.
     */
    private static void loadFont() {
        fontSprites = new Sprite2();
        fontSprites.load( "font.frm" );
        for ( int i = 0; i < fontSprites.frameCount; i++ )
        {
            fontSprites.offsetX[ i ] = 0;
        }
    }

    /**
     * The font loads first; the config then sets the sound and vibration flags before any sound
     * plays. sprites.pk is read here for its first three sheets, and startTime times the 1.5 s
     * logo screen.
     */
    public LotrCanvas() {
        loadFont();
        loadConfig();
        loadSounds();
        init();

        openResource( "sprites.pk" );
        iconSprites = new Sprite2();
        iconSprites.load( null );
        tileSprites = new Sprite2();
        tileSprites.load( null );
        hudSprites = new Sprite2();
        hudSprites.load( null );
        closeResource();
        loadSplash();
        startTime = System.currentTimeMillis();
        state = LOGO_SCREEN;
    }

    
    /**
     * anims.pk holds four shared blocks in a fixed order: animations of the player, enemies,
     * actors, then falling objects. The fields of Sprite are overwritten each time, so
     * each block has to be copied out before the next loadSharedData. Reordering them swaps the
     * data.
     */
    public void  loadGameAssets() {
        openResource( "anims.pk" );
        Sprite.loadSharedData();
        player.animations = Sprite.sharedOffsets;
        player.frameData = Sprite.sharedData;
        Sprite.loadSharedData();
        EnemySprite.sharedAnimations = Sprite.sharedOffsets;
        EnemySprite.sharedFrameData = Sprite.sharedData;
        Sprite.loadSharedData();
        Enemy.sharedAnimations = Sprite.sharedOffsets;
        Enemy.sharedFrameData = Sprite.sharedData;
        Sprite.loadSharedData();
        animFrames = Sprite.sharedOffsets;
        animData = Sprite.sharedData;
        closeResource();
        player.sprite = new Sprite2();
        player.sprite.load( "aragorn.frm" );
        EnemySprite.sharedSheet = new Sprite2();
        EnemySprite.sharedSheet.load( "orc.frm" );
        // sprites.pk is read again from the start: the first three sheets reload into the existing
        // objects, then the eight level sheets follow, so the read order must match the file.
        openResource( "sprites.pk" );
        iconSprites.load( null );
        tileSprites.load( null );
        hudSprites.load( null );
        for ( int i = 0; i <= 7; i++ )
        {
            sprites[ i ] = new Sprite2();
            sprites[ i ].load( null );
        }
        closeResource();
    }
    
    /**
     * Drops the player and enemy sheets but keeps the shared animation data copied out by
     * loadGameAssets.
     */
    public static void unloadAnims() {
        player.sprite = null;
        EnemySprite.sharedSheet = null;
    }
    
    /**
     * Clears the wrapped-text cache so text is wrapped again on its next use; it also drops the
     * character sheets, sprite slots 0 to 6 and the level.
     */
    public static void unloadAll() {
        for ( int i = 0; i < text.length; i++ ) {
            text[ i ] = null;
        }
        player.sprite = null;
        EnemySprite.sharedSheet = null;
        for ( int i = 0; i < 7; i++ ) {
            sprites[ i ] = null;
        }
        level = null;
    }
    
    /**
     * True if any bit of the given mask is held; for example, isHeld(16) checks fire.
     */
    public static boolean isHeld( int key ) { return ( keys & key ) != 0; }
    
    /**
     * Number keys and their game actions set the same bits, so keypad digits and arrow keys behave
     * the same. The state blocks below are separate ifs checked in order, so a block can act on a
     * state set by an earlier block in the same call.
     */
    public void keyPressed( int keyCode ) {
        switch ( keyCode ) {
            case -10:
            case -6:
                // The left soft key on the story screen skips the rest of the story.
                if ( state == LEVEL_LOAD_SCREEN ) {
                    skipIntro = true;
                }
                keys |= 128;
                break;
            case -7: keys |= 256; break;
            case KEY_NUM0: keys |= 64; break;
            case KEY_NUM2: keys |= 1;  break;
            case KEY_NUM4: keys |= 4;  break;
            case KEY_NUM5: keys |= 16; break;
            case KEY_NUM6: keys |= 8;  break;
            case KEY_NUM8: keys |= 2;  break;
        }
        switch ( getGameAction( keyCode ) ) {
            case UP:    keys |= 1;  break;
            case LEFT:  keys |= 4;  break;
            case RIGHT: keys |= 8;  break;
            case DOWN:  keys |= 2;  break;
        }
        // While a menu is open, it takes all input; nothing below runs.
        if ( menuId != -1 ) {
            handleInput();
            return;
        }
        
        // The left soft key during play opens the in-game menu, which pauses the level.
        if ( state == GAME_UPDATE && isHeld( 128 ) ) {
            playSound( 11 );
            setMenu( 2 );
            return;
        }
        
        if ( state == GAME_UPDATE ) {
            // skipUpdate makes the next paint skip its own update, because this key press
            // has already run one.
            skipUpdate = true;
            level.update();
        }
        
        // Any key on the game-complete screen returns to the main menu.
        if ( state == 10 ) {
            playSound( 0 );
            setMenu( 0 );
            state = MAIN_MENU;
        }
        
        // Info screen: one page is 6 lines, or 72 px, the same as the 72 px visible height in
        // paint. Down moves a page only while another page remains; the right soft key, or
        // scrolling above the top, returns to the main menu.
        if ( state == 3 ) {
            boolean goBack = false;
            int pageStep = 6;
            int scrollStep = pageStep * 12;
            if ( isHeld( 256 ) ) {
                goBack = true;
            } /* 8: down */
            else if ( isHeld( 2 ) && scrollPos + scrollStep < textLines * 12 ) {
                scrollPos += scrollStep;
                if ( scrollPos >= textLines * 12 ) goBack = true;
            } /* 2: up */
            else if ( isHeld( 1 ) && scrollPos > 0 ) {
                scrollPos -= scrollStep;
                if ( scrollPos < 0 ) goBack = true;
            }
            if ( goBack ) {
                keys = 0;
                playSound( 0 );
                setMenu( 0 );
                state = MAIN_MENU;
            }
        }
        
        // Help screen: one page is 9 lines, or 108 px. Leaving goes to the main menu or back into
        // the paused game, depending on returnToMenu.
        if ( state == HELP_SCREEN ) {
            boolean goBack = false;
            int pageStep = 9;
            int scrollStep = pageStep * 12;
            if ( isHeld( 256 ) ) {
                goBack = true;
            } else {/* 8: down */
                if ( isHeld( 2 ) && scrollPos + scrollStep < textLines * 12 ) {
                    scrollPos += scrollStep;
                    if ( scrollPos >= textLines * 12 ) goBack = true;
                } /* 2: up */
                else {
                    if ( isHeld( 1 ) && scrollPos > 0 ) {
                        scrollPos -= scrollStep;
                        if ( scrollPos < 0 ) goBack = true;
                    }
                }
            }
            if ( goBack ) {
                keys = 0;
                if ( returnToMenu ) {
                    state = MAIN_MENU;
                    setMenu( 0 );
                } else {
                    level.endPause();
                    state = GAME_UPDATE;
                }
            }
        }
        
        // The left soft key on the results screen moves on. Past the last level (index 6) the
        // game-complete screen shows; otherwise the next level's story starts.
        if ( state == LEVEL_COMPLETE_SCREEN && isHeld( 128 ) ) {
            DeviceControl.stopVibra();
            levelIndex++;

            if ( levelIndex == 6 ) {
                // Finishing the last level in expert mode also sets normal progress to 5,
                // unlocking all six levels in normal mode.
                if ( difficulty == MODE_EXPERT ) {
                    normalProgress = 5;
                    saveConfig();
                }
                showMainMenu();
                menuId = -1;
                notifyAction( 23 );
                playSound( 2 );
                state = 10;
            }
            else{
                startGame( levelIndex );
            }
        }
        // On the story screen, up switches to scrolling back and down returns to automatic forward
        // scrolling.
        if ( state == LEVEL_LOAD_SCREEN ) {
            if ( scrollDown == 0 ) {
                if ( isHeld( 1 ) ) {
                    scrollDown = 1;
                }
            }
            else if ( isHeld( 2 ) ) {
                scrollDown = 0;
            }
        }
    }
    
    /**
     * Clears the same bits keyPressed set, for both key codes and game actions.
     */
    public void keyReleased( int keyCode ) {
        switch ( keyCode ) {
            case -10:
            case -6: keys &= ~128; break;
            case -7: keys &= ~256; break;
            case KEY_NUM0: keys &= ~64; break;
            case KEY_NUM2: keys &= ~1; break;
            case KEY_NUM4: keys &= ~4; break;
            case KEY_NUM5: keys &= ~16; break;
            case KEY_NUM6: keys &= ~8; break;
            case KEY_NUM8: keys &= ~2; break;
        }
        switch ( getGameAction( keyCode ) ) {
            case UP: keys &= ~1; break;
            case LEFT: keys &= ~4; break;
            case RIGHT: keys &= ~8; break;
            case DOWN: keys &= ~2; break;
        }
    }
    
    /**
     * Up and down wrap around: up on item 0 goes to itemCount - 1, and down past the end goes to
     * 0. Fire or the left soft key selects.
     */
    public void handleInput() {
        if ( isHeld( 1 ) ) {
            playSound( 12 );
            cursor--;
            if ( cursor < 0 ) cursor = itemCount - 1;
        }
        if ( isHeld( 2 ) ) {
            playSound( 12 );
            cursor++;
            if ( cursor >= itemCount ) cursor = 0;
        }
        if ( isHeld( 16 ) || isHeld( 128 ) ) selectItem();
        if ( isHeld( 256 ) && state == MAIN_MENU ) {
            // The right soft key leaves the level select or options menu for menu 0, with the
            // cursor on the item that opened it: 1 "Continue" or 2 "Options".
            if ( menuId == 1 || menuId == 3 ) {
                if ( menuId == 1 ) {
                    cursor = 1;
                } else {
                    cursor = 2;
                }
                setMenu( 0 );
            }
        }
        // The right soft key means "No". Questions 24 and 27 come from the in-game menu, so play
        // resumes; the others return to the main menu.
        if ( isHeld( 256 ) && state == CONFIRM_SCREEN ) {
            if ( pendingAction == 24 || pendingAction == 27 ) {
                menuId = -1;
                level.endPause();
                state = GAME_UPDATE;
            } else {
                state = MAIN_MENU;
            }
        }
    }
    
    /**
     * On return to the foreground during play, the in-game menu opens. endPause runs first, then
     * setMenu(2) starts a new pause, so the game comes back paused.
     */
    public void showNotify() {
        keys = 0;
        paused = false;
        if ( state == GAME_UPDATE ) {
            level.endPause();
            setMenu( 2 );
        }
    }
    
    /**
     * While hidden, vibration stops and the level pause starts, so the level timer excludes the
     * hidden time.
     */
    public void hideNotify() {
        paused = true; keys = 0;
        DeviceControl.stopVibra();
        if ( state == GAME_UPDATE ) level.startPause();
    }
    
    /**
     * Draws the screen for the current state. Some states also advance here: the logo times out,
     * the story scrolls, and LEVEL_INTRO loads the level.
     */
    public void paint( Graphics graphics ) {
        screen = graphics;
        LotrCanvas.directGraphics = DirectUtils.getDirectGraphics( graphics );
        graphics.setFont( font );
        if (  state == LOGO_SCREEN ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 128, 128 );
            
            titleSprite.drawFrameAt( 0, 14, 35, 0 );
            // After 1.5 s the logo gives way to the main menu.
            if ( System.currentTimeMillis() - startTime >= 1500L ) {
                showMainMenu();
            }
        } else if ( state == MAIN_MENU ) {
            // The bitmap font is reloaded here because startLevel drops it when play begins.
            if ( fontSprites == null ) {
                loadFont();
            }
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 128, 128 );
            backdropSprite.drawFrameAt( 0, 0, 0, 0 );
            if ( menuId == 0 ) {
                drawMenu( 45, 16, false, true );
            } else if ( menuId == 1 ) {
                drawMenu( 44, 2, false, true );
            } else {
                drawMenu( 44, 0, false, true );
            }
        } else if ( state == 3 || state == HELP_SCREEN ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 128, 128 );
            if ( state == 3 ) {
                backdropSprite.drawFrameAt( 0, 0, 0, 0 );
                // Info text 58 is drawn with the system font in a 60 px window starting at y 52,
                // below the title drawn at y 36.
                drawWrapped( 58, scrollPos, 60, 52, false );
                drawCentered( 28, 0, 36 );
            } else {
                drawWrapped( 59, scrollPos, 128 - 24, 14, false );
                if ( fontSprites != null ) {
                    drawCentered( 29, 0, 2 );
                } else {
                    graphics.drawString( getText( 29 ), 64, 2, Graphics.TOP | Graphics.HCENTER );
                }
            }
            hudSprites.drawFrameAt( 1, 116, 120, 0 );
            // HUD frame 2 (up arrow) shows when scrolled down, and frame 3 (down arrow) shows
            // while text remains below the visible height: 72 px for info and 120 px for help.
            if ( scrollPos > 0 ) {
                hudSprites.drawFrameAt( 2, 55, 123, 0 );
            }
            int visibleHeight = 72;
            if ( state == HELP_SCREEN ) {
                visibleHeight = 120;
            }
            if ( scrollPos + visibleHeight < textLines * 12 ) {
                hudSprites.drawFrameAt( 3, 63, 123, 0 );
            }
        } else if ( state == LEVEL_LOAD_SCREEN ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 128, 128 );
            // The story is drawn first and the top strip is then cleared and the backdrop redrawn,
            // so the text scrolls up behind the header art.
            animTick++;
            drawWrapped( levelIndex, scrollPos, 128, 0, true );
            graphics.fillRect( 0, 0, 128, backdropSprite.heights[ 0 ] + 4 );
            backdropSprite.drawFrameAt( 0, 0, 0, 0 );
            // Keeps the backlight on at full level while the story is read.
            DeviceControl.setLights( 0, 100 );
            if ( scrollDown == 0 ) {
                if ( isHeld( 2 ) ) {
                    scrollPos += 2;
                }
                // The story moves up 1 px each frame, or 3 px while down is held; in back-scroll
                // mode up moves it down 2 px, stopping at the -112 start.
                ++scrollPos;
            } else if ( isHeld( 1 ) ) {
                scrollPos -= 2;
                if ( scrollPos < -112 ) scrollPos = -112;
            }
            scrollLimit = textLines * 12 + 5;
            // The story ends when scrollPos reaches textLines * 12 + 5 - 35, or when skipped. For
            // example, 10 lines end at scrollPos 90.
            if ( scrollPos < scrollLimit - 35 && !skipIntro ) {
                graphics.setColor( 0 );
                graphics.fillRect( 0, 123, 128, 5 );
                hudSprites.drawFrameAt( 2, 55, 123, 0 );
                hudSprites.drawFrameAt( 3, 63, 123, 0 );
            } else {
                graphics.setColor( 0 );
                graphics.fillRect( 0, 0, 128, 128 );
                // "Loading" is drawn for one frame; the next paint runs startLevel, so that text
                // stays on screen while assets load.
                state = LEVEL_INTRO;
                drawAligned( getText( 6 ), 0, 70, 0 );
                backdropSprite.drawFrameAt( 0, 0, 0, 0 );
                keys = 0;
            }
        } else if ( state == LEVEL_INTRO ) {
            startLevel( levelIndex );
        } else if ( state == GAME_UPDATE ) {
            // With the in-game menu open, only the menu is drawn and the level does not update.
            if ( menuId != -1 ) {
                drawMenu( 24, 16, true, false );
            } else {
                if ( !skipUpdate ) {
                    level.update();
                }
                level.render();
                skipUpdate = false;
            }
        } else if ( state == LEVEL_COMPLETE_SCREEN ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 128, 128 );
            graphics.setColor( 247, 218, 59 );
            drawAligned( getText( 40 + levelIndex ), 0, 8, 0 );
            drawAligned( getText( 35 ), 0, 20, 0 );
            drawAligned( getText( 36 ), 2, 45, 1 );
            // Level time in whole seconds excludes paused time, shown as minutes " : " and
            // two-digit seconds. For example, 125 s shows "2 : 05".
            long totalSeconds = ( levelEndMillis - level.player.startMillis - level.pausedTime ) / 1000L;
            String timeStr = ( totalSeconds / 60L ) + " : ";
            long seconds = totalSeconds % 60L;
            if ( seconds < 10L ) {
                timeStr += "0";
            }
            drawAligned( timeStr + seconds, -4, 45, 2 );
            // The lives row appears only in normal mode; in expert mode the score moves up to y
            // 65.
            int offset = 85;
            if ( difficulty == MODE_NORMAL ) {
                drawAligned( getText( 37 ), 2, 65, 1 );
                drawAligned( "" + level.player.missCount, -4, 65, 2 );
            } else {
                offset = 65;
            }
            drawAligned( getText( 38 ), 2, offset, 1 );
            // Score is 8000 minus 500 per miss minus 100 per second over par, with a floor of 500.
            // For example, 2 misses and 100 s against par 77 give 8000 - (1000 + 2300) = 4700.
            long rawScore = 8000L - ( level.player.missCount * 500 + ( totalSeconds - parTimes[ levelIndex ] ) * 100L );
            if ( rawScore < 500L ) {
                rawScore = 500L;
            }
            drawAligned( "" + rawScore, -4, offset, 2 );
            drawAligned( getText( 39 ), 2, offset + 20, 1 );
            drawAligned( "" + bestScores[ levelIndex ], -4, offset + 20, 2 );
            // A new best score is stored and saved at once; on later frames the same score is no
            // longer greater, so it saves only once.
            if ( rawScore > bestScores[ levelIndex ] ) {
                bestScores[ levelIndex ] = (int)rawScore;
                saveConfig();
            }
            hudSprites.drawFrameAt( 0, 0, 120, 0 );
        } else if ( state == 10 ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 128, 128 );
            backdropSprite.drawFrameAt( 0, 0, 0, 0 );
            drawWrapped( 23, 0, 64, 44, false );
            hudSprites.drawFrameAt( 0, 0, 120, 0 );
        } else if ( state == CONFIRM_SCREEN ) {
            boolean spritesAvailable = true;
            if ( fontSprites == null ) spritesAvailable = false;
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 128, 128 );
            // The confirm screen uses the bitmap font when it is loaded and the system font
            // otherwise, with "Yes" at the left and "No" at the right edge.
            drawWrapped( pendingAction, 0, 48, 44, spritesAvailable );
            if ( spritesAvailable ) {
                drawAligned( getText( 21 ), 2, 114, 1 );
                drawAligned( getText( 22 ), 128 - textWidth( 22, spritesAvailable ) - 2, 114, 1 );
            } else {
                String rightText = getText( 22 );
                graphics.drawString( getText( 21 ), 2, 116, Graphics.TOP | Graphics.LEFT );
                graphics.drawString( rightText, 128 - font.stringWidth( rightText ) - 2, 116, Graphics.TOP | Graphics.LEFT );
            }
        }
    }
    
    /**
     * Records progress as levelIndex + 1, capped at 5, and saves only when progress goes up.
     * levelEndMillis is set here for the time calculation on the results screen.
     */
    public static void finishLevel() {
        // Drops the character sheets and reloads the font that startLevel dropped, so the results
        // screen can use the bitmap font.
        unloadAnims();
        loadFont();
        // Completing level index 2 unlocks index 3; the cap keeps progress within the six levels.
        int completedLevel = levelIndex + 1;
        if ( completedLevel > 5 ) {
            completedLevel = 5;
        }
        if ( difficulty == MODE_NORMAL ) {
            if ( completedLevel > normalProgress ) {
                normalProgress = completedLevel;
                saveConfig();
            }
        }
        else {
            if ( completedLevel > expertProgress ) {
                expertProgress = completedLevel;
                saveConfig();
            }
        }
        keys = 0;
        playSound( 0 );
        levelEndMillis = System.currentTimeMillis();
        state = LEVEL_COMPLETE_SCREEN;
    }
    
    public void run() {
        // Each frame calls repaint and serviceRepaints, so paint finishes before the frame time is
        // measured, then yields until 40 ms, or 70 ms on the main menu, have passed.
        while ( state != 0 ) {
            if ( paused ) {
                Thread.yield();
            } else {
                int frameDelay = 40;
                long start = System.currentTimeMillis();
                Thread.yield();
                repaint();
                serviceRepaints();
                if ( state == MAIN_MENU ) {
                    frameDelay = 70;
                }
                while ( System.currentTimeMillis() - start < frameDelay ) {
                    Thread.yield();
                }
                frameCount++;
            }
        }
        // state 0 ends the loop, and the MIDlet is then destroyed and exits.
        CMIDlet.instance.destroyApp( false );
        CMIDlet.instance.notifyDestroyed();
    }
    
    /**
     * Does nothing while sound is off. Otherwise it creates the shared Sound on first use, or
     * stops and reinitialises it, then plays the effect once.
     */
    public static void playSound( int soundIndex ) {
        if ( !soundOn ) return;
        if ( sfx == null ) {
            sfx = new Sound( soundData[ soundIndex ], 1 );
        } else {
            if ( sfx.getState() == Sound.SOUND_PLAYING ) sfx.stop();
            sfx.init( soundData[ soundIndex ], 1 );
        }
        sfx.play( 1 );
    }
    
    public void stopSound() {
        if ( sfx != null && sfx.getState() == Sound.SOUND_PLAYING ) {
            sfx.stop();
        }
    }
    
    /**
     * Vibrates for 80 ms at level 50, then busy-waits 100 ms before stopping, so the caller blocks
     * for about 100 ms. Exceptions from the device control are ignored.
     */
    public static void vibrate() {
        if ( !vibrationOn ) return;
        try {
            final long startMillis = System.currentTimeMillis();
            DeviceControl.stopVibra();
            DeviceControl.startVibra( 50, 80L );
            while ( System.currentTimeMillis() - startMillis < 100L ) { }
            DeviceControl.stopVibra();
        } catch ( Exception ignored ) { }
    }
    
    /**
     * sounds.pk holds a count byte, then one little-endian 16-bit size for each sound, then all
     * the sound bodies in the same order. The sizes are read first so every array exists before
     * any body is read.
     */
    public void loadSounds() {
        openResource( "sounds.pk" );
        soundCount = readByte();
        soundData = new byte[ soundCount ][];
        for ( int i = 0; i < soundCount; i++ ) {
            short size = readShort();
            soundData[ i ] = new byte[ size ];
        }
        for ( int i = 0; i < soundCount; i++ ) {
            readBytes( soundData[ i ] );
        }
        closeResource();
    }
    
    public static void init() {
    }
    
    /**
     * Maps a character to a font frame: letters ignore case (0–25), digits are 26–35, and charSet
     * characters start at 36. For example, '?' is at position 3 of charSet, giving 39. Unknown
     * characters give 0, the frame for 'a'.
     */
    public static int charIndex( char ch ) {
        if ( ch >= 'a' && ch <= 'z' ) {
            return ch - 'a';
        }
        if ( ch >= 'A' && ch <= 'Z' ) {
            return ch - 'A';
        }
        if ( ch >= '0' && ch <= '9' ) {
            return ch - '0' + 26;
        }
        for ( int i = 0; i < charSet.length(); i++ ) {
            if ( charSet.charAt( i ) == ch ) {
                return 36 + i;
            }
        }
        return 0;
    }
    
    public static String getText( int index ) {
        return texts[ index ];
    }
    
    public static void notifyAction( int action )
    {
    }
    
    /**
     * Wraps the text to 128 px once and caches the lines by id, so the mode of the first call
     * decides the wrapping until unloadAll clears the cache. Only lines between scrollY and
     * scrollY + regionHeight are drawn, line i at y = i * 12 - scrollY + startY.
     */
    public static void drawWrapped(
        int textId,
        int scrollY,
        int regionHeight,
        int startY,
        boolean mode
    ) {
        if ( text[ textId ] == null ) {
            text[ textId ] = wrapText( getText( textId ), 128, mode );
        }
        textLines = text[ textId ].length;
        int lineHeight = 12;
        int topLine = scrollY / lineHeight;
        int bottomLine = ( scrollY + regionHeight ) / lineHeight;
        if ( topLine < 0 ) {
            topLine = 0;
        }
        if ( bottomLine > textLines - 1 ) {
            bottomLine = textLines - 1;
        }
        for ( int i = topLine; i <= bottomLine; i++ ) {
            String line = text[ textId ][ i ];
            if ( line.length() != 0 ) {
                if ( mode ) {
                    drawAligned( line, 0, i * lineHeight - scrollY + startY, 0 );
                } else {
                    screen.setColor( 247, 218, 59 );
                    screen.drawString( line, 64, i * lineHeight - scrollY + startY, Graphics.TOP | Graphics.HCENTER );
                }
            }
        }
    }
    
    /**
     * align 0 centres the text on the 128 px screen, 2 right-aligns it, and any other value
     * left-aligns it; baseX is then added. The text is drawn 12 px below y, as drawCentered does.
     */
    public static void drawAligned( String str, int baseX, int y, int align ) {
        int width = measureText( str );
        int startX = 0;
        if ( align == 0 ) {
            startX = ( 128 - width ) / 2;
        } else if ( align == 2 ) {
            startX = 128 - width;
        }
        drawText( str, startX + baseX, y + 12, 0 );
    }
    
    /**
     * With mode false the width comes from the system font and is not cached; with mode true it
     * comes from the bitmap font and is cached in textWidths.
     */
    public static int textWidth( int textId, boolean mode ) {
        if ( !mode ) {
            return font.stringWidth( getText( textId ) );
        }
        if ( textWidths[ textId ] == 0 ) {
            textWidths[ textId ] = measureText( getText( textId ) );
        }
        return textWidths[ textId ];
    }
    
    /**
     * A space counts 5 px; every other character counts its glyph width. fontSprites must be
     * loaded before this runs.
     */
    public static int measureText( String str ) {
        int width = 0;
        for ( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            if ( ch == ' ' ) {
                width += 5;
            } else {
                width += fontSprites.widths[ charIndex( ch ) ];
            }
        }
        return width;
    }
    
    /**
     * The pen starts at x and moves right by each glyph's width, or 5 px for a space, matching
     * measureText.
     */
    public static void drawText( String str, int x, int y, int align ) {
        for ( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt( i );
            if ( ch == ' ' ) {
                x += 5;
            } else {
                int frameIndex = charIndex( ch );
                fontSprites.drawFrameAt( frameIndex, x, y, 0 );
                x += fontSprites.widths[ frameIndex ];
            }
        }
    }
    
    /**
     * The centring width comes from textWidth(textId, false), the system-font measure, while the
     * glyphs are drawn with the bitmap font.
     */
    public static void drawCentered( int textId, int xOffset, int y ) {
        int width = textWidth( textId, false );
        int startX = ( 128 - width ) / 2 + xOffset;
        drawText( getText( textId ), startX, y + 12, 0 );
    }
    
    // Splits the text into lines no wider than maxWidth, breaking after separator characters
    public static String[] wrapText( String str, int maxWidth, boolean useSprites ) {
        // A trailing space makes sure the last word ends with a separator, and its position
        // (length - 1) marks the end of the real text.
        String padded = str + ' ';

        Vector lines = new Vector( 32, 32 );
        String separators = "\n ,.!?;:-";
        int separatorCount = separators.length();
        int length = padded.length();
        int pos = 0;

        // Each pass of the outer loop builds one line. The inner loop adds chunks that each end at
        // a separator, until the line would overflow, a chunk ends with a newline, or the text
        // runs out.
        nextLine:
        while ( true ) {
            String line = "";
            int lineWidth = 0;
            while ( true ) {
                boolean appended = false;
                int sep = 0;
                // Separators are tried in list order, so a newline is preferred to a space. The
                // first separator whose next occurrence gives a chunk that still fits is used,
                // even if another separator occurs earlier.
                while ( sep < separatorCount ) {
                    int end = padded.indexOf( separators.charAt( sep ), pos );
                    if ( end == -1 ) {
                        sep++;
                        continue;
                    }
                    // The chunk includes the separator and any dots right after it, so "..." stays
                    // attached to the word before it.
                    if ( end < length ) {
                        end++;
                        while ( end < length && padded.charAt( end ) == '.' ) {
                            end++;
                        }
                    }
                    int width;
                    if ( useSprites ) {
                        width = measureText( padded.substring( pos, end ) );
                    } else {
                        width = font.stringWidth( padded.substring( pos, end ) );
                    }
                    // A chunk is accepted only if the line stays strictly narrower than maxWidth.
                    if ( lineWidth + width >= maxWidth ) {
                        sep++;
                        continue;
                    }
                    line += padded.substring( pos, end );
                    lineWidth += width;
                    appended = true;
                    pos = end;
                    break;
                }
                // When nothing fits on an empty line, one word is wider than maxWidth, so it is
                // cut one character at a time instead.
                if ( !appended && lineWidth == 0 && pos < length - 1 ) {
                    // nothing fits: cut the word where it reaches the width
                    int end = pos + 1;
                    int width;
                    if ( useSprites ) {
                        width = measureText( padded.substring( pos, end ) );
                    } else {
                        width = font.stringWidth( padded.substring( pos, end ) );
                    }
                    // The piece grows until it reaches maxWidth, then end-- steps back one
                    // character so the piece stays narrower. For example, if five characters reach
                    // the width, four are kept.
                    while ( width < maxWidth ) {
                        end++;
                        if ( useSprites ) {
                            width = measureText( padded.substring( pos, end ) );
                        } else {
                            width = font.stringWidth( padded.substring( pos, end ) );
                        }
                    }
                    end--;
                    line += padded.substring( pos, end );
                    pos = end;
                }
                // Keep filling the line unless the text is used up or the chunk ended with a
                // newline, which forces a break.
                if ( appended && pos != length - 1 && !line.endsWith( "\n" ) ) {
                    continue;
                }
                // trim removes the separator spaces and the newline at the ends of the line.
                lines.addElement( line.trim() );
                if ( pos >= length - 1 ) {
                    String[] result = new String[ lines.size() ];
                    lines.copyInto( result );
                    return result;
                }
                continue nextLine;
            }
        }
    }

    /**
     * The one open resource; openResource replaces it, so resources are read one at a time.
     */
    public static InputStream resourceStream;
    
    /**
     * Looks the file up from the jar root; the stream is null if the file does not exist.
     */
    public static void openResource( String fileName ) {
        resourceStream = "a".getClass().getResourceAsStream( "/" + fileName );
    }
    
    /**
     * Close errors are ignored, and the field is cleared so the stream is not reused.
     */
    public static void closeResource() {
        try {
            resourceStream.close();
        } catch ( Exception ignored ) { }
        resourceStream = null;
    }
    
    /**
     * Reads a little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234. Read errors return 0.
     */
    public static short readShort() {
        try {
            return (short)( ( resourceStream.read() & 0xFF ) + ( ( resourceStream.read() & 0xFF ) << 8 ) );
        } catch ( Exception ignored ) {
            return 0;
        }
    }
    
    /**
     * Returns the next byte as a signed Java byte, or 0 on an error.
     */
    public static byte readByte() {
        try {
            return (byte)( resourceStream.read() & 0xFF );
        } catch ( Exception ex ) {
            return 0;
        }
    }
    
    /**
     * Keeps reading until the whole array is filled or the stream ends; read errors are ignored.
     */
    public static void readBytes( byte[] arr ) {
        try {
            // A read from the jar may return fewer bytes than asked for, so it reads until full.
            for ( int n = 0, r = 0; n < arr.length && r != -1; n += r ) {
                r = resourceStream.read( arr, n, arr.length - n );
            }
        } catch ( Exception ignored ) { }
    }
    
    /**
     * Reads a little-endian 32-bit value: bytes 1, 0, 0, 0 give 1. Read errors return 0.
     */
    public static int readInt()
    {
        int result = 0;
        try
        {
            int b0 = resourceStream.read() & 0xFF;
            int b1 = resourceStream.read() & 0xFF;
            int b2 = resourceStream.read() & 0xFF;
            int b3 = resourceStream.read() & 0xFF;
            result = b3 << 24 | b2 << 16 | b1 << 8 | b0;
        }
        catch ( Exception ignored )
        {
        }
        return result;
    }
    
    /**
     * Reads the first record: byte 0 normal progress, 1 expert progress, 2 sound, 3 vibration, 4
     * difficulty, and 5–16 six scores of two bytes each, low byte first. A missing store is
     * created empty and the defaults stay; errors are ignored.
     */
    public static void loadConfig() {
        try {
            RecordStore store = RecordStore.openRecordStore( "lotr-conf", true );
            RecordEnumeration enumeration = store.enumerateRecords( null, null, false );
            if ( enumeration.hasNextElement() ) {
                int recordId = enumeration.nextRecordId();
                try {
                    byte[] buffer = store.getRecord( recordId );
                    normalProgress = buffer[ 0 ];
                    expertProgress = buffer[ 1 ];
                    soundOn = buffer[ 2 ] == 1;
                    vibrationOn = buffer[ 3 ] == 1;
                    difficulty = buffer[ 4 ];
                    for ( int i = 0; i < 6; i++ ) {
                        // For example, bytes 0x10 then 0x27 give 0x2710, a best score of 10000.
                        bestScores[ i ] = ( ( buffer[ 5 + i * 2 + 1 ] & 0xFF ) << 8 ) + ( buffer[ 5 + i * 2 ] & 0xFF );
                    }
                    store.closeRecordStore();
                } catch ( Exception ignored ) { }
            }
            store.closeRecordStore();
        } catch ( Exception ignored ) { }
    }
    
    /**
     * Deletes the store and writes one fresh 17-byte record, so the store holds a single record in
     * the layout loadConfig reads. Errors are ignored and leave nothing saved.
     */
    public static void saveConfig() {
        RecordStore store;
        try {
            RecordStore.deleteRecordStore( "lotr-conf" );
        } catch ( Exception ex ) {}
        
        try {
            store = RecordStore.openRecordStore( "lotr-conf", true );
            byte[] buffer = new byte[ 17 ];
            buffer[ 0 ] = (byte)normalProgress;
            buffer[ 1 ] = (byte)expertProgress;
            buffer[ 2 ] = ( soundOn ? (byte)1 : (byte)0 );
            buffer[ 3 ] = ( vibrationOn ? (byte)1 : (byte)0 );
            buffer[ 4 ] = (byte)difficulty;
            for ( int i = 0; i < 6; i++ ) {
                buffer[ 5 + i * 2 ] = (byte)( bestScores[ i ] & 0xFF );
                // The cast keeps bits 8 to 15 of the score as the high byte; the low byte is
                // stored first.
                buffer[ 5 + i * 2 + 1 ] = (byte)( bestScores[ i ] >> 8 );
            }
            store.addRecord( buffer, 0, buffer.length );
            store.closeRecordStore();
        } catch ( Exception ex2 ) { }
    }
}
