/*
 * Holds an action and an error count, readable only through two getters.
 */
package MeltaNix.Imaging;

class ConsecutiveErrorAction
{
    private Action  __Action;
    private int     __ErrorCount;

    Action Action()
    {
        return __Action;
    }

    int ErrorCount()
    {
        return __ErrorCount;
    }
}
