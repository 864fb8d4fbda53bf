package Common.Regex;

/**
 * Hyperscan's hs_expr_ext_t of one expression.
 */
public class HyperscanExpressionExtensions {

    public static HyperscanExpressionExtensions[] Empty(int count) {
        return new HyperscanExpressionExtensions[count];
    }
}
