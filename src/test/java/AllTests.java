import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** Every test in one run against one emulator; ExitTest ends the MIDlet, so it comes last. */
@RunWith(Suite.class)
@Suite.SuiteClasses({
    StartTest.class,
    EasingTest.class,
    AssetsTest.class,
    AnimationTest.class,
    CameraTest.class,
    DialogTest.class,
    MenuTest.class,
    LoseSceneTest.class,
    ItemSceneTest.class,
    FootballScreenTest.class,
    DigitMatchScreenTest.class,
    SoldierLevelTest.class,
    RoadScreenTest.class,
    PlushkaScreenTest.class,
    PairPickScreenTest.class,
    BriefingScreenTest.class,
    CampaignTest.class,
    NewGameTest.class,
    OptionsTest.class,
    TrophyTest.class,
    SoundTest.class,
    ProgressTest.class,
    ExitTest.class
})
public class AllTests
{
}
