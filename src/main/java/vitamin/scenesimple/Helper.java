package vitamin.scenesimple;

/**
 * A dummy node that only carries a name and a transform.
 */
public class Helper extends Object {
}
