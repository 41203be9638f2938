"""The game's text in five languages: /en /de /es /fr /it (the file name is the language code).

Layout (GameMidlet.loadStringOffsets, loadNextString): 3 ignored bytes, u16 count, then the
entries sorted by id: [u16 id][u16 utflen + 2][u16 utflen][modified UTF-8], the last two as
DataInputStream.readUTF reads them. Ids are 0..111; an id left out is never loaded.

Markup the layout code reads: '|' new line, '{h}' at a line start: heading font, '{c}' centre
the line, '{p}' end of a page in a scroll text, '{N}' a value the code fills in (replaceTokens).
'{', '}', '|' and '_' are never plain text. All characters are Latin-1 (system fonts).

Where a text shows: the screen numbers and boxes are those of tools/db.py and GameScreen (body
text in the small plain font, about 20 characters to a 104-pixel line; titles in the small bold
font, one 104-pixel line; in-game message box 116x50 in bold; in-game text box 104x31 = 2 lines;
page box 104x68 = 5 lines, paged by the keys). A centred line ({c}) is measured with its tags and
its line end (drawSegment), so it is kept under about 88 pixels (15 characters) of text or its
first letters are cut. The demo screens 43 and 44 show 5 lines and no arrows: 9, 10 and 108-111
are one line each.
"""
import re
import struct

from pack import u16

LANGUAGES = ('en', 'de', 'es', 'fr', 'it')
NAME = 'Game'  # the game's name, as the JAD's MIDlet-Name

# (id, where it shows,
#  en, de, es, fr, it)
TEXTS = [
    # Screen titles, questions and loading captions
    (0, 'pause menu, top bar (screen 10)',
     'Paused', 'Pause', 'Pausa', 'Pause', 'Pausa'),
    (1, 'loading bar caption (screens 13, 17, 18, 23, 47)',
     'Please wait...', 'Bitte warten...', 'Espera...', 'Patience...', 'Attendere...'),
    (2, 'loading bar caption (screen 20), {0} = level name (105)',
     'Loading {0}...', '{0} wird geladen...', 'Cargando {0}...', 'Chargement {0}...', 'Carico {0}...'),
    (3, 'loading bar caption (screen 21), {0} = level name (105)',
     'Starting {0}...', '{0} startet...', 'Empieza {0}...', 'Lancement {0}...', 'Avvio {0}...'),
    (4, 'title: how to play (screens 26-30)',
     'How to play', 'Anleitung', 'Cómo jugar', 'Comment jouer', 'Come giocare'),
    (5, 'loading bar caption (screens 19, 22)',
     'Loading...', 'Lädt...', 'Cargando...', 'Chargement...', 'Caricamento...'),
    (9, 'heading: demo over (screens 43, 44)',
     NAME, NAME, NAME, NAME, NAME),
    (10, 'heading: demo over (screens 43, 44)',
     'Demo over', 'Demo vorbei', 'Fin de la demo', 'Fin de la démo', 'Demo finita'),
    (11, 'question, full screen (screen 3): Yes / No',
     'Play with sound?', 'Mit Ton spielen?', '¿Jugar con sonido?', 'Jouer avec le son ?',
     'Giocare con l\'audio?'),
    (12, 'question, full screen (screen 24): Yes / No',
     'Quit the game?', 'Spiel beenden?', '¿Salir del juego?', 'Quitter le jeu ?', 'Uscire dal gioco?'),

    # Action labels: string 14 + action (soft keys and menu entries); {0} = On / Off (106, 107)
    (14, 'action 0, soft key: continue',
     'OK', 'OK', 'Aceptar', 'OK', 'OK'),
    (20, 'action 6, soft key: yes',
     'Yes', 'Ja', 'Sí', 'Oui', 'Sì'),
    (21, 'action 7, soft key: no',
     'No', 'Nein', 'No', 'Non', 'No'),
    (23, 'action 9, soft key: select in menus',
     'Select', 'Wählen', 'Elegir', 'Choisir', 'Scegli'),
    (24, 'action 10, soft key: back',
     'Back', 'Zurück', 'Atrás', 'Retour', 'Indietro'),
    (26, 'action 12, soft key: exit (main menu, results in the demo, demo over)',
     'Exit', 'Beenden', 'Salir', 'Quitter', 'Esci'),
    (27, 'action 13, soft key: skip how to play',
     'Skip', 'Weiter', 'Saltar', 'Passer', 'Salta'),
    (28, 'action 14, soft key: how to play, next page',
     'More', 'Mehr', 'Más', 'Suite', 'Avanti'),
    (29, 'action 15, soft key: demo over, to the main menu',
     'Menu', 'Menü', 'Menú', 'Menu', 'Menu'),
    (31, 'action 17, soft key in the game: pause',
     'Pause', 'Pause', 'Pausa', 'Pause', 'Pausa'),
    (34, 'action 20, main menu',
     'Continue', 'Weiterspielen', 'Continuar', 'Continuer', 'Continua'),
    (35, 'action 21, main menu',
     'New game', 'Neues Spiel', 'Nueva partida', 'Nouvelle partie', 'Nuova partita'),
    (37, 'action 23, main menu; title of options (screens 15, 16)',
     'Options', 'Optionen', 'Opciones', 'Options', 'Opzioni'),
    (38, 'action 24, pause menu',
     'Resume', 'Weiter', 'Seguir', 'Reprendre', 'Riprendi'),
    (39, 'action 25, pause menu',
     'Restart level', 'Neu starten', 'Reiniciar', 'Recommencer', 'Ricomincia'),
    (40, 'action 26, pause and options menus, {0} = On / Off',
     'Sound: {0}', 'Ton: {0}', 'Sonido: {0}', 'Son : {0}', 'Audio: {0}'),
    (42, 'action 28, main and pause menus; title of help (screens 8, 11)',
     'Help', 'Hilfe', 'Ayuda', 'Aide', 'Aiuto'),
    (43, 'action 29, pause menu',
     'Main menu', 'Hauptmenü', 'Menú principal', 'Menu principal', 'Menu principale'),
    (44, 'action 30, pause menu: quit the game',
     'Exit game', 'Beenden', 'Salir', 'Quitter', 'Esci'),
    (45, 'action 31, main menu; title of about (screens 5, 6)',
     'About', 'Info', 'Acerca de', 'À propos', 'Info'),
    (46, 'action 32, options menu',
     'Difficulty', 'Schwierigkeit', 'Dificultad', 'Difficulté', 'Difficoltà'),
    (47, 'action 33, options menu',
     'Reset progress', 'Zurücksetzen', 'Borrar datos', 'Réinitialiser', 'Azzera dati'),
    (48, 'action 34, main menu (replaced by GameLinkName-xx)',
     'More games', 'Mehr Spiele', 'Más juegos', 'Plus de jeux', 'Altri giochi'),
    (52, 'action 38, main menu',
     'How to play', 'Anleitung', 'Cómo jugar', 'Comment jouer', 'Come giocare'),
    (53, 'action 39, level complete menu',
     'Next level', 'Nächstes Level', 'Siguiente', 'Niveau suivant', 'Prossimo'),
    (54, 'action 40, level failed menu',
     'Retry', 'Nochmal', 'Reintentar', 'Réessayer', 'Riprova'),
    (55, 'action 41, level complete and failed menus',
     'Main menu', 'Hauptmenü', 'Menú principal', 'Menu principal', 'Menu principale'),
    (56, 'action 42, difficulty menu',
     'Easy', 'Leicht', 'Fácil', 'Facile', 'Facile'),
    (57, 'action 43, difficulty menu',
     'Hard', 'Schwer', 'Difícil', 'Difficile', 'Difficile'),

    # Help topics (screens 8/9 and 11/12): body 58 + row, title and menu entry 66 + row
    (58, 'help topic 0, body',
     'Turn with 4 and 6 or left and right. Fire with 5 or the middle key. Pause stops the game.',
     'Drehen: 4 und 6 oder links und rechts. Schießen: 5 oder die mittlere Taste. Pause hält '
     'das Spiel an.',
     'Gira con 4 y 6 o con las flechas. Dispara con 5 o la tecla central. Pausa detiene el juego.',
     'Tourne avec 4 et 6 ou les flèches. Tire avec 5 ou la touche du milieu. Pause arrête le jeu.',
     'Ruota con 4 e 6 o con le frecce. Spara con 5 o il tasto centrale. Pausa ferma il gioco.'),
    (59, 'help topic 1, body',
     'Monsters run for the exits. Stop them! Too many escapes or no lives left, and the level '
     'is lost.',
     'Monster rennen zu den Ausgängen. Halte sie auf! Zu viele entkommen oder kein Leben mehr: '
     'Level verloren.',
     'Los monstruos corren a las salidas: ¡detenlos! Pierdes si escapan muchos o te quedas '
     'sin vidas.',
     'Les monstres vont vers les sorties. Arrête-les ! Trop d\'évadés ou plus de vies : '
     'perdu.',
     'I mostri corrono verso le uscite. Fermali! Troppi fuggiti o niente più vite: livello '
     'perso.'),
    (60, 'help topic 2, body',
     'Every monster you stop scores. Quick hits in a row make a combo. A level gives a bonus '
     'for no escapes, good aim and the best combo. Lose no life to win a star.',
     'Jedes Monster bringt Punkte. Schnelle Treffer in Folge sind eine Kombo. Bonus gibt es, '
     'wenn keiner entkommt, für gutes Zielen und die beste Kombo. Ohne Lebensverlust gibt es '
     'einen Stern.',
     'Cada monstruo detenido da puntos. Aciertos rápidos seguidos forman un combo. Hay bonus '
     'si no escapa ninguno, por la puntería y por el mejor combo. Sin perder vidas ganas una '
     'estrella.',
     'Chaque monstre arrêté rapporte des points. Des tirs rapides de suite font un combo. '
     'Bonus si aucun ne s\'échappe, pour la précision et le meilleur combo. Aucune vie '
     'perdue : une étoile.',
     'Ogni mostro fermato dà punti. Più colpi rapidi di fila fanno una combo. Hai un bonus '
     'se non fugge nessuno, per la mira e per la combo migliore. Senza perdere vite vinci '
     'una stella.'),

    # Scroll texts the db names (60 + text id)
    (61, 'how to play, page 1 (screens 27, 29)',
     'Monsters run for the exits. Turn with 4 and 6, fire with 5 and stop them before they '
     'get away.',
     'Monster rennen zu den Ausgängen. Dreh dich mit 4 und 6, schieß mit 5 und halte sie auf!',
     'Los monstruos corren a las salidas. Gira con 4 y 6, dispara con 5 y detenlos a tiempo.',
     'Les monstres courent vers les sorties. Tourne avec 4 et 6, tire avec 5 et arrête-les !',
     'I mostri corrono verso le uscite. Ruota con 4 e 6, spara con 5 e fermali prima che '
     'fuggano.'),
    (62, 'how to play, page 2 (screens 28, 30)',
     'Do not let too many escape, and keep your lives. Clear a level to open the next one.',
     'Lass nicht zu viele entkommen und pass auf deine Leben auf. Ein geschafftes Level '
     'öffnet das nächste.',
     'No dejes escapar a demasiados y cuida tus vidas. Supera un nivel para abrir el siguiente.',
     'Ne laisse pas trop de monstres s\'échapper et garde tes vies. Un niveau réussi ouvre '
     'le suivant.',
     'Non farne fuggire troppi e conserva le vite. Supera un livello per aprire il successivo.'),
    (63, 'question over the game (screen 34): Yes / No',
     'Leave the level for the main menu?', 'Level verlassen und zum Hauptmenü?',
     '¿Dejar el nivel e ir al menú?', 'Quitter le niveau pour le menu ?',
     'Lasciare il livello e andare al menu?'),
    (64, 'question over the game (screen 35): Yes / No',
     'Start this level again?', 'Level neu starten?', '¿Empezar de nuevo el nivel?',
     'Recommencer le niveau ?', 'Ricominciare il livello?'),
    (65, 'about (screen 6), {0} = MIDlet-Version',
     '{h}{c}' + NAME + '|{c}Version {0}||{c}Stop them all!',
     '{h}{c}' + NAME + '|{c}Version {0}||{c}Halte sie alle auf!',
     '{h}{c}' + NAME + '|{c}Versión {0}||{c}¡Detenlos a todos!',
     '{h}{c}' + NAME + '|{c}Version {0}||{c}Arrête-les tous !',
     '{h}{c}' + NAME + '|{c}Versione {0}||{c}Fermali tutti!'),
    (66, 'help topic 0: menu entry and title',
     'Controls', 'Steuerung', 'Controles', 'Commandes', 'Comandi'),
    (67, 'help topic 1: menu entry and title',
     'Goal', 'Ziel', 'Objetivo', 'But du jeu', 'Obiettivo'),
    (68, 'help topic 2: menu entry and title',
     'Scoring', 'Punkte', 'Puntos', 'Points', 'Punti'),

    # In the game: goal (69 + b, script opcode 14) in the message box, {0} = escape limit;
    # script messages (70 + b, opcode 17) in the text box over the game (screen 36)
    (69, 'goal at the start of every level (message box)',
     'Stop the monsters! No more than {0} may escape.',
     'Halte die Monster auf! Höchstens {0} dürfen entkommen.',
     '¡Detén a los monstruos! Solo pueden escapar {0}.',
     'Arrête les monstres ! {0} au plus peuvent s\'échapper.',
     'Ferma i mostri! Ne possono fuggire al massimo {0}.'),
    (70, 'script message, level 1 (tools/levels.py)',
     'Turn with 4 and 6, fire with 5.', 'Drehen mit 4 und 6, schießen mit 5.',
     'Gira con 4 y 6, dispara con 5.', 'Tourne avec 4 et 6, tire avec 5.',
     'Ruota con 4 e 6, spara con 5.'),
    (72, 'script message, level 3',
     'Watch out: some of them fire back!', 'Vorsicht: Manche schießen zurück!',
     '¡Cuidado: algunos disparan!', 'Attention : certains ripostent !',
     'Attento: alcuni sparano!'),
    (75, 'script message, level 6',
     'The last wave! Hold on.', 'Die letzte Welle! Halte durch.', '¡La última oleada! Aguanta.',
     'La dernière vague ! Tiens bon.', 'L\'ultima ondata! Resisti.'),
    (77, 'message box: combo of 4 or more, {0} = hits in a row',
     'Combo x{0}!', 'Kombo x{0}!', '¡Combo x{0}!', 'Combo x{0} !', 'Combo x{0}!'),
    (78, 'message box: a monster escaped, {0} = escapes so far',
     'Escaped: {0}', 'Entkommen: {0}', 'Escapados: {0}', 'Évadés : {0}', 'Fuggiti: {0}'),
    (79, 'question, full screen (screen 14): Yes / No',
     'Reset all progress? Scores and open levels will be lost.',
     'Alles zurücksetzen? Punkte und freie Level gehen verloren.',
     '¿Borrar todo? Se perderán los puntos y los niveles abiertos.',
     'Tout réinitialiser ? Scores et niveaux ouverts seront perdus.',
     'Azzerare tutto? Punteggi e livelli aperti andranno persi.'),
    (80, 'level select (screen 32), {0} = best score, {1} = star (81) or nothing',
     'Best: {0}|{1}', 'Rekord: {0}|{1}', 'Récord: {0}|{1}', 'Record : {0}|{1}', 'Record: {0}|{1}'),
    (81, 'star (* in the level list): level select if starred, results if no life was lost '
         '(also when the level is lost, so it says what it means)',
     '* No life lost', '* Kein Leben verloren', '* Sin perder vidas', '* Aucune vie perdue',
     '* Nessuna vita persa'),

    # Results (screen 37, buildResultsText): 82 is the template; {28} {20}..{25} {27} take
    # the pieces 88..98 and 81 first, then the numbers fill {0}..{12} and {26}.
    (82, 'results template, two pages',
     '{28}|{20}|{21}|{22}|{23}{p}|{24}|{25}|{h}Total: {26}|{27}',
     '{28}|{20}|{21}|{22}|{23}{p}|{24}|{25}|{h}Gesamt: {26}|{27}',
     '{28}|{20}|{21}|{22}|{23}{p}|{24}|{25}|{h}Total: {26}|{27}',
     '{28}|{20}|{21}|{22}|{23}{p}|{24}|{25}|{h}Total : {26}|{27}',
     '{28}|{20}|{21}|{22}|{23}{p}|{24}|{25}|{h}Totale: {26}|{27}'),
    (84, 'new high score (screen 38), {0} = score',
     'New high score!|{0}', 'Neuer Rekord!|{0}', '¡Nuevo récord!|{0}', 'Nouveau record !|{0}',
     'Nuovo record!|{0}'),
    (85, 'message box: level won',
     'Level cleared!', 'Level geschafft!', '¡Nivel superado!', 'Niveau réussi !', 'Livello superato!'),
    (86, 'message box: level lost',
     'Level failed!', 'Level verloren!', '¡Nivel perdido!', 'Niveau perdu !', 'Livello perso!'),
    (88, 'results {28}: points of the level, {12}',
     '{h}Points: {12}', '{h}Punkte: {12}', '{h}Puntos: {12}', '{h}Points : {12}', '{h}Punti: {12}'),
    (89, 'results {20}: escapes, {0}',
     'Escaped: {0}', 'Entkommen: {0}', 'Escapados: {0}', 'Évadés : {0}', 'Fuggiti: {0}'),
    (90, 'results {21} after escapes: penalty, {2} (negative)',
     'Penalty: {2}', 'Abzug: {2}', 'Castigo: {2}', 'Pénalité : {2}', 'Penalità: {2}'),
    (91, 'results {21} without escapes: bonus, {1}',
     'Bonus: +{1}', 'Bonus: +{1}', 'Bonus: +{1}', 'Bonus : +{1}', 'Bonus: +{1}'),
    (92, 'results {22}: hits per shot, {3}',
     'Hits: {3}%', 'Treffer: {3}%', 'Aciertos: {3}%', 'Précision : {3} %', 'Mira: {3}%'),
    (93, 'results {23} below 100%: aim bonus, {4}',
     'Bonus: +{4}', 'Bonus: +{4}', 'Bonus: +{4}', 'Bonus : +{4}', 'Bonus: +{4}'),
    (94, 'results {23} at 100%: aim bonus, {5}',
     'Perfect! +{5}', 'Perfekt! +{5}', '¡Perfecto! +{5}', 'Parfait ! +{5}', 'Perfetto! +{5}'),
    (95, 'results {24}: best combo, {6}',
     'Best combo: {6}', 'Beste Kombo: {6}', 'Mejor combo: {6}', 'Meilleur combo : {6}',
     'Combo migliore: {6}'),
    (96, 'results {25}: combo bonus, {7}',
     'Bonus: +{7}', 'Bonus: +{7}', 'Bonus: +{7}', 'Bonus : +{7}', 'Bonus: +{7}'),
    (97, 'results {24} for level 9 (no such level): lives left, {10}',
     'Lives left: {10}', 'Leben übrig: {10}', 'Vidas: {10}', 'Vies : {10}', 'Vite: {10}'),
    (98, 'results {25} for level 9 (no such level): lives bonus, {11}',
     'Bonus: +{11}', 'Bonus: +{11}', 'Bonus: +{11}', 'Bonus : +{11}', 'Bonus: +{11}'),

    # More scroll texts the db names, titles and the rest
    (71, 'hard difficulty unlocked (screen 41, getHardUnlockedText)',
     'Hard mode is open! Choose it in Options, Difficulty.',
     'Der schwere Modus ist frei! Wähle ihn unter Optionen, Schwierigkeit.',
     '¡Modo difícil abierto! Elígelo en Opciones, Dificultad.',
     'Le mode difficile est ouvert ! Choisis-le dans Options, Difficulté.',
     'Modalità difficile aperta! Sceglila in Opzioni, Difficoltà.'),
    (102, 'all levels done (screen 42, title 100, getAllLevelsDoneText)',
     'You have cleared all six levels! Now try to win a star in each one.',
     'Du hast alle sechs Level geschafft! Hol dir jetzt in jedem einen Stern.',
     '¡Has superado los seis niveles! Intenta ganar una estrella en cada uno.',
     'Tu as réussi les six niveaux ! Essaie de gagner une étoile dans chacun.',
     'Hai superato tutti e sei i livelli! Ora prova a vincere una stella in ognuno.'),
    (99, 'level intro over the game (screen 45)',
     'Get ready!', 'Mach dich bereit!', '¡Prepárate!', 'Prépare-toi !', 'Preparati!'),
    (100, 'title: new high score, all levels done (screens 38, 42)',
     'Well done!', 'Super!', '¡Muy bien!', 'Bravo !', 'Ottimo!'),
    (101, 'title: difficulty menu (screen 31)',
     'Difficulty', 'Schwierigkeit', 'Dificultad', 'Difficulté', 'Difficoltà'),
    (103, 'title: level won (results 37, menu 39)',
     'Level won!', 'Gewonnen!', '¡Ganaste!', 'Gagné !', 'Hai vinto!'),
    (104, 'title: level lost (results 37, menu 40)',
     'Level lost!', 'Verloren!', '¡Perdiste!', 'Perdu !', 'Hai perso!'),
    (105, 'level name: level select entries, loading captions; {0} = 1..6',
     'Level {0}', 'Level {0}', 'Nivel {0}', 'Niveau {0}', 'Livello {0}'),
    (106, 'sound on, into {0} of the menu entries',
     'On', 'An', 'Sí', 'Oui', 'Sì'),
    (107, 'sound off, into {0} of the menu entries',
     'Off', 'Aus', 'No', 'Non', 'No'),
    (108, 'demo: main menu bottom bar (Demo-Mode), demo over (screen 43)',
     'Demo version', 'Demoversion', 'Versión demo', 'Version démo', 'Versione demo'),
    (109, 'demo over (screen 43)',
     'Thanks for playing!', 'Danke fürs Spielen!', '¡Gracias por jugar!', 'Merci d\'avoir joué !',
     'Grazie e a presto!'),
    (110, 'demo exit (screen 44), the line after 111',
     'all six levels!', 'alle sechs Level!', '¡los seis niveles!', 'les six niveaux !',
     'tutti i sei livelli!'),
    (111, 'demo exit (screen 44), one line',
     'Full game:', 'Das volle Spiel:', 'Juego completo:', 'Jeu complet :', 'Gioco completo:'),
]


def mutf8(s):
    """Modified UTF-8 as DataInputStream.readUTF reads it: each UTF-16 unit on its own."""
    out = bytearray()
    data = s.encode('utf-16-be')
    for c in struct.unpack('>%dH' % (len(data) // 2), data):
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xc0 | c >> 6, 0x80 | c & 0x3f))
        else:
            out += bytes((0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f))
    return bytes(out)


def strings(lang):
    """The file for one language: every entry of TEXTS, sorted by id."""
    col = 2 + LANGUAGES.index(lang)
    rows = sorted(TEXTS)
    out = bytes(3) + u16(len(rows))
    for row in rows:
        data = mutf8(row[col])
        out += u16(row[0]) + u16(len(data) + 2) + u16(len(data)) + data
    return out


def check():
    """Each id once, below 112; every language has the English entry's {N} tokens and only
    characters the system fonts draw."""
    ids = [row[0] for row in TEXTS]
    assert len(ids) == len(set(ids)) and max(ids) < 112, 'ids'
    for row in TEXTS:
        assert len(row) == 2 + len(LANGUAGES), row[0]
        tokens = sorted(re.findall(r'{\d+}', row[2]))
        for s in row[2:]:
            assert sorted(re.findall(r'{\d+}', s)) == tokens, (row[0], s)
            assert all(' ' <= ch <= '\xff' for ch in s) and '_' not in s and '  ' not in s, (row[0], s)


def files():
    check()
    return {lang: strings(lang) for lang in LANGUAGES}
