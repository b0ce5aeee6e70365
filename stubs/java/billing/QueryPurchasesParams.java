/*
 * Stand-in for the billing service library's purchases-query parameters and their builder, which
 * no registry serves under this name. The int constructor makes the builder (its argument only
 * selects that form); the copy constructor builds the parameters from it.
 */
package billing;

public final class QueryPurchasesParams
{
	public String productType;

	public QueryPurchasesParams(int builderMarker)
	{
	}

	public QueryPurchasesParams(QueryPurchasesParams builder)
	{
		// A null type is copied; the library's build() throws.
		this.productType = builder.productType;
	}
}
