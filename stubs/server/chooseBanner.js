var chooseBannerFunc = function (banners) {
    // a showOnce banner that was shown is left out; of the rest the highest priority wins
    var active = banners.filter(function (banner) {
        return !(banner.showOnce && isBannerShown(banner));
    });
    return active.reduce(function (best, banner) {
        return best === null || banner.priority > best.priority ? banner : best;
    }, null);
};
