/* Stand-in for the engine libraries cocos2d, cocosdenshion and game_logic: the game loads them,
 * and all the engine's answers to Java live in engine.c (libgame). */
