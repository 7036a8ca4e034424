/*
 * Holds only public string constants for settings keys, grouped into background, scene, and path
 * and music sets, with no state or methods. Each value is the literal key text, so changing a
 * value stops it matching settings already written under the old text.
 */
package net.dalmedex.utils;

/**
 * Key names used to save and restore project settings written by
 * ICEvision Capture.
 */
public class ICEvisionCaptureConstants {

    // Background keys
    public static final String IV_CAPTURE_BACKGROUND_PAINT_TYPE = "backgroundPaintType";
    public static final String IV_CAPTURE_BACKGROUND_SOLID_COLOR = "backgroundSolidColor";
    public static final String IV_CAPTURE_BACKGROUND_GRADIENT_COLOR1 = "backgroundGradientColor1";
    public static final String IV_CAPTURE_BACKGROUND_GRADIENT_COLOR2 = "backgroundGradientColor2";
    public static final String IV_CAPTURE_BACKGROUND_MAPPING_TYPE = "backgroundMappingType";
    public static final String IV_CAPTURE_BACKGROUND_IMAGE_CHOICE = "backgroundImageChoice";
    public static final String IV_CAPTURE_BACKGROUND_VERT_TILE = "backgroundVertTile";
    public static final String IV_CAPTURE_BACKGROUND_HORZ_TILE = "backgroundHorzTile";
    public static final String IV_CAPTURE_BACKGROUND_RECT_ANGLE = "backgroundRectAngle";
    /**
     * The user-image file key, kept distinct from the UiOnly key below by its suffix.
     */
    public static final String IV_CAPTURE_BACKGROUND_USER_IMAGE_FILE_STRING = "backgroundUserImageFileString";
    
    public static final String IV_CAPTURE_BACKGROUND_USER_IMAGE_FILE_STRING_UI_ONLY = "backgroundUserImageFileStringUiOnly";
    
    // Scene keys
    public static final String IV_CAPTURE_SCENE_NAME = "sceneName";
    public static final String IV_CAPTURE_SCENE_ORIGIN = "sceneOrigin";
    public static final String IV_CAPTURE_SCENE_TARGET = "sceneTarget";
    public static final String IV_CAPTURE_SCENE_UP = "sceneUp";
    /**
     * Fly-to time and wait time each have a separate Use flag key stored beside the value key.
     */
    public static final String IV_CAPTURE_SCENE_FLY_TO_TIME = "sceneFlyToTime";
    public static final String IV_CAPTURE_SCENE_USE_FLY_TO_TIME = "sceneUseFlyToTime";
    public static final String IV_CAPTURE_SCENE_WAIT_TIME = "sceneWaitTime";
    public static final String IV_CAPTURE_SCENE_USE_WAIT_TIME = "sceneUseWaitTime";
    public static final String IV_CAPTURE_SCENE_FOV  = "sceneFOV";
    public static final String IV_CAPTURE_SCENE_ANNOTATION  = "sceneAnnotation";

    // Path and music keys
    public static final String IV_CAPTURE_NUMBER_OF_PATHS = "numberOfPaths";
    public static final String IV_CAPTURE_PATH_NAME = "pathName";
    public static final String IV_CAPTURE_PATH_TYPE = "pathType";
    public static final String IV_CAPTURE_PATH_FLY_TO_TIME = "pathFlyToTime";
    public static final String IV_CAPTURE_PATH_WAIT_TIME = "pathWaitTime";
    public static final String IV_CAPTURE_PATH_NUMBER_OF_SCENES = "pathNumberOfScenes";
    public static final String IV_CAPTURE_MUSIC_FILE_PATH = "musicFilePath";    
}
